/*
 * Holds three buttons, for user guide, support and privacy. When the device is online, each button
 * stacks a web page fragment over content_frame and adds it to the back stack. When it is offline,
 * each button shows a "not connected" alert.
 */
package com.zenrino.seal.Fragment.AboutPlatysnes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.R;

/**
 * About Fragment
 */
public class AboutZenrinoFragment extends Fragment {
    private AppCompatActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an AppCompatActivity, or a ClassCastException is
        // thrown. The stored activity is only used as the owner of the offline alerts.
        this.activity = (AppCompatActivity)context;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_aboutp_zenrino, container, false);

        Button userGuide = root.findViewById(R.id.user_guide_bn);
        userGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked at the moment of each tap, not when the view is built.
                if (SystemHelper.isOnline(getContext())) {
                    // Online, the user guide page opens over this one; offline, an alert shows.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // add, not replace, keeps this fragment under the new one, and addToBackStack
                    // lets Back pop the page and show this screen again.
                    ft.add(R.id.content_frame, new UserGuideFragment());
                    ft.addToBackStack(null);
                    ft.commit();
                    // The transaction runs right away instead of waiting for a later pass of the
                    // main thread.
                    getFragmentManager().executePendingTransactions();
                }else{
                    SystemHelper.alert(activity, getString(R.string.message_not_connect_to_internet), null, getString(R.string.dismiss));
                }
            }
        });

        Button support = root.findViewById(R.id.support_bn);
        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemHelper.isOnline(getContext())) {
                    // The support button follows the same online check, add and back stack steps
                    // as the user guide button.
                    Fragment supportFragment = new SupportFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.content_frame, supportFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    getFragmentManager().executePendingTransactions();
                }else{
                    SystemHelper.alert(activity, getString(R.string.message_not_connect_to_internet), null, getString(R.string.dismiss));
                }
            }
        });

        Button privacy = root.findViewById(R.id.privacy_bn);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemHelper.isOnline(getContext())) {
                    // The privacy button repeats the same pattern for the privacy page.
                    Fragment privacyFragment = new PrivacyFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.content_frame, privacyFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                    getFragmentManager().executePendingTransactions();
                }else{
                    SystemHelper.alert(activity, getString(R.string.message_not_connect_to_internet), null, getString(R.string.dismiss));
                }
            }
        });

        return root;
    }
}
