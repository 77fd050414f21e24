/*
 * Shows and edits the user's body measurements: weight, height and six hand, foot and forearm
 * surface areas, with one list row per PersonalSettingsItem constant. Tapping a row opens a number
 * prompt or a popup of input methods. Each method turns what the user types into a whole number,
 * stores it in userSetting and rebinds the row. Weight alone is also kept in a cloud user row
 * (userTable), which is loaded in onCreate using the cached email as key, saved after a weight
 * edit and then loaded again. onCreate must run before onViewCreated, because the click handlers
 * and refreshUI need both userSetting and viewAdapter.
 */
package com.zenrino.seal.Fragment.MySettings

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.zenrino.seal.R
import com.zenrino.seal.Helper.alert
import com.zenrino.seal.Helper.prompt
import com.zenrino.seal.Helper.simplePicker
import com.zenrino.seal.Settings.UserSetting
import com.zenrino.seal.aws.AWSMobileClient
import com.zenrino.seal.aws.DynamoDB.MarlinUserTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import unnamed.onItemClick

class PersonalSettingsFragment : Fragment() {

    /**
     * Local store for every measurement, built in onCreate from the context; all reads and writes
     * use safe calls, so while it is null they do nothing.
     */
    var userSetting: UserSetting? = null
    var llWeight: LinearLayout? = null
    var tvWeight: TextView? = null
    /**
     * Cloud row for the current user, stays null until a load succeeds. The weight row reads its
     * value from here and not from userSetting, so it shows "-" while this is null.
     */
    var userTable: MarlinUserTable? = null

    /**
     * Set in onViewCreated; refreshUI and every notifyItemChanged call go through it, so they must
     * not run before the view exists.
     */
    private lateinit var viewAdapter: PersonalSettingsRecyclerViewAdapter
    private lateinit var viewManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        // userSetting has to exist before the fetch starts, because the fetch reads cacheUserEmail
        // from it and writes the loaded weight back into it.
        userSetting = UserSetting(context)
        fetchUserTableFromCloud()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_personal_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewManager = LinearLayoutManager(context)
        viewAdapter = PersonalSettingsRecyclerViewAdapter()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // The row count is always the enum size and never changes, so a fixed size holds.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
            val dividerItemDecoration =
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            addItemDecoration(dividerItemDecoration)
        }
        // Row position i picks the enum constant with the same ordinal, the same mapping
        // onBindViewHolder uses, so clicks and display stay in step. v is the tapped row view,
        // used below as the popup anchor.
        recyclerView.onItemClick { _, i, v ->
            context?.let { context ->
                val item = PersonalSettingsItem.values()[i]
                when (item) {
                    PersonalSettingsItem.WEIGHT -> {
                        // toIntOrNull rejects empty or overflowing text, for example "" or
                        // "99999999999", and those cases show the error alert instead of saving.
                        prompt(
                            item.label,
                            getString(R.string.weight_input_msg),
                            getString(R.string.OK),
                            getString(R.string.Cancel),
                            InputType.TYPE_CLASS_NUMBER
                        ) { text ->
                            val value = text.toIntOrNull()
                            if (value != null) {
                                // Weight is written both locally and to the cloud row; if
                                // userTable is still null (load failed or not done), the save
                                // below loads the row first and gives it the local value.
                                userSetting?.setUserWeightInt(value)
                                userTable?.setUserWeight(value)
                                // Rebinds every row, not just row i. The weight row only changes
                                // here when userTable was already loaded; otherwise it updates
                                // after the cloud save and the reload that follows it.
                                refreshUI()
                                updateUserTableToCloud()
                            } else {
                                val message = getString(R.string.alert_integer)

                                alert(
                                    title = getString(R.string.Error),
                                    message = message,
                                    positiveButton = getString(R.string.dismiss)
                                )
                            }
                        }
                    }
                    PersonalSettingsItem.HEIGHT -> {
                        // Height is stored only in userSetting and never sent to the cloud, so
                        // only row i needs rebinding.
                        prompt(
                            item.label,
                            getString(R.string.height_input_msg),
                            getString(R.string.OK),
                            getString(R.string.Cancel),
                            InputType.TYPE_CLASS_NUMBER
                        ) { text ->
                            val value = text.toIntOrNull()
                            if (value != null) {
                                userSetting?.height = value
                                viewAdapter.notifyItemChanged(i)
                            } else {
                                val message = getString(R.string.alert_integer)

                                alert(
                                    title = getString(R.string.Error),
                                    message = message,
                                    positiveButton = getString(R.string.dismiss)
                                )
                            }
                        }

                    }
                    // A popup of input methods anchored on the row's more icon; each method ends
                    // by writing one area field and rebinding row i.
                    PersonalSettingsItem.LEFT_HAND_AREA,
                    PersonalSettingsItem.RIGHT_HAND_AREA, 
                    PersonalSettingsItem.LEFT_FOREARM_AREA,
                    PersonalSettingsItem.RIGHT_FOREARM_AREA,
                    PersonalSettingsItem.LEFT_FOOT_AREA, 
                    PersonalSettingsItem.RIGHT_FOOT_AREA -> {

                        //Creating the instance of PopupMenu  
                        val popup = PopupMenu(context, v.findViewById<ImageView>(R.id.imgMoreIcon))
                        //Inflating the Popup using xml file  
                        popup.menuInflater.inflate(R.menu.body_part_area_input_option_menu, popup.menu)
                        // Visibility rules: input_area is never hidden, length-only is hidden for
                        // forearms, length-and-width is hidden for feet, and shoe size is shown
                        // only for feet. Each handler below therefore only needs branches for the
                        // items that can reach it, and the rest fall through to else -> Unit.
                        popup.menu.findItem(R.id.input_length).isVisible = item !in listOf(PersonalSettingsItem.LEFT_FOREARM_AREA, PersonalSettingsItem.RIGHT_FOREARM_AREA)
                        popup.menu.findItem(R.id.input_length_and_width).isVisible = item !in listOf(PersonalSettingsItem.LEFT_FOOT_AREA, PersonalSettingsItem.RIGHT_FOOT_AREA)
                        popup.menu.findItem(R.id.input_shoe_size).isVisible = item in listOf(PersonalSettingsItem.LEFT_FOOT_AREA, PersonalSettingsItem.RIGHT_FOOT_AREA)

                        //registering popup with OnMenuItemClickListener  
                        popup.setOnMenuItemClickListener { menuItem ->
                            when (menuItem?.itemId) {
                                // handling click events
                                R.id.input_area -> {
                                    // The area is typed directly as a whole number. Text that does
                                    // not parse is dropped with no alert, unlike weight and
                                    // height.
                                    prompt(
                                        item.label,
                                        getString(R.string.area_input_msg),
                                        getString(R.string.OK),
                                        getString(R.string.Cancel),
                                        InputType.TYPE_CLASS_NUMBER
                                    ) { text ->
                                        val value = text.toIntOrNull()
                                        if (value != null) {
                                            // Each area item writes its own userSetting field;
                                            // WEIGHT and HEIGHT cannot reach here because the
                                            // popup only opens for area items.
                                            when (item) {
                                                PersonalSettingsItem.LEFT_HAND_AREA -> userSetting?.leftHandArea = value
                                                PersonalSettingsItem.RIGHT_HAND_AREA -> userSetting?.rightHandArea = value
                                                PersonalSettingsItem.LEFT_FOREARM_AREA -> userSetting?.leftForearmArea = value
                                                PersonalSettingsItem.RIGHT_FOREARM_AREA -> userSetting?.rightForearmArea = value
                                                PersonalSettingsItem.LEFT_FOOT_AREA -> userSetting?.leftFootArea = value
                                                PersonalSettingsItem.RIGHT_FOOT_AREA -> userSetting?.rightFootArea = value
                                                else -> Unit
                                            }
                                            viewAdapter.notifyItemChanged(i)
                                        }
                                    }
                                    true
                                }
                                R.id.input_length -> {
                                    // Accepts a decimal length and turns it into an area with
                                    // handLength2Area or footLength2Area, rounded to the nearest
                                    // integer. For example, a foot length of 25 gives 625 ×
                                    // 0.26654… ≈ 166.6, stored as 167.
                                    prompt(
                                        item.label,
                                        getString(R.string.length_input_msg),
                                        getString(R.string.OK),
                                        getString(R.string.Cancel),
                                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                                    ) { text ->
                                        val value = text.toDoubleOrNull()
                                        if (value != null) {
                                            when (item) {
                                                PersonalSettingsItem.LEFT_HAND_AREA -> userSetting?.leftHandArea =
                                                    handLength2Area(value).roundToInt()
                                                PersonalSettingsItem.RIGHT_HAND_AREA -> userSetting?.rightHandArea =
                                                    handLength2Area(value).roundToInt()
                                                PersonalSettingsItem.LEFT_FOOT_AREA -> userSetting?.leftFootArea =
                                                    footLength2Area(value).roundToInt()
                                                PersonalSettingsItem.RIGHT_FOOT_AREA -> userSetting?.rightFootArea =
                                                    footLength2Area(value).roundToInt()
                                                else -> Unit
                                            }
                                            viewAdapter.notifyItemChanged(i)
                                        }
                                    }
                                    true
                                }
                                R.id.input_length_and_width -> {
                                    // Inflated with no parent because the dialog supplies its own
                                    // container; the two fields are only read when OK is pressed.
                                    val dialogView = LayoutInflater.from(context).inflate(R.layout.body_part_size_dialog, null)

                                    val dialog = MaterialAlertDialogBuilder(context)
                                    dialog
                                        .setTitle(item.label)
                                        .setMessage(R.string.length_and_width_input_msg)
                                        .setView(dialogView)
                                        .setPositiveButton(R.string.OK) { _, _ ->
                                            val lengthValue = dialogView.findViewById<TextInputLayout>(R.id.lengthTextField).editText?.text?.toString()?.toDoubleOrNull()
                                            val widthValue = dialogView.findViewById<TextInputLayout>(R.id.widthTextField).editText?.text?.toString()?.toDoubleOrNull()
                                            // Both fields must parse, or nothing is saved. Hands
                                            // use handLengthWidth2Area; forearms use the plain
                                            // product, for example 25 × 10 = 250.
                                            if (lengthValue != null && widthValue != null) {
                                                when (item) {
                                                    PersonalSettingsItem.LEFT_HAND_AREA -> userSetting?.leftHandArea = handLengthWidth2Area(lengthValue, widthValue).roundToInt()
                                                    PersonalSettingsItem.RIGHT_HAND_AREA -> userSetting?.rightHandArea = handLengthWidth2Area(lengthValue, widthValue).roundToInt()
                                                    PersonalSettingsItem.LEFT_FOREARM_AREA -> userSetting?.leftForearmArea = (lengthValue * widthValue).roundToInt()
                                                    PersonalSettingsItem.RIGHT_FOREARM_AREA -> userSetting?.rightForearmArea = (lengthValue * widthValue).roundToInt()
                                                    else -> Unit
                                                }
                                                viewAdapter.notifyItemChanged(i)
                                            }
                                        }
                                        .setNegativeButton(R.string.Cancel){ _, _ -> } // do nothing
                                        .show()
                                    true
                                }
                                R.id.input_shoe_size -> {
                                    // The picked index (0 = US, 1 = UK, 2 = EU) is used both to
                                    // set up the toggle group and, on OK, to choose the
                                    // conversion, so this array order must match both whens below.
                                    val listItems = arrayOf<CharSequence>("US", "UK", "EU")
                                    simplePicker(getString(R.string.select_sizing_system), listItems) {
                                        val inflater = LayoutInflater.from(context)

                                        // If there is no parent view, simply set the inflated view.
                                        val dialogView = inflater.inflate(R.layout.shoesize_dialog, null)

                                        // US hides the adult button and preselects woman when the
                                        // cloud row's gender is "F", otherwise man, including when
                                        // userTable is null. UK hides man and woman and preselects
                                        // adult. EU hides the whole group because
                                        // euShoeSize2Length takes no age or gender.
                                        when (it) {
                                            0 -> {
                                                dialogView.findViewById<MaterialButton>(R.id.btnAdult).visibility = View.GONE
                                                dialogView.findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).check(
                                                    when (userTable?.getUserGender()) {
                                                        "F" -> R.id.btnWoman
                                                        else -> R.id.btnMan
                                                    }
                                                )
                                            }
                                            1 -> {
                                                dialogView.findViewById<MaterialButton>(R.id.btnMan).visibility = View.GONE
                                                dialogView.findViewById<MaterialButton>(R.id.btnWoman).visibility = View.GONE
                                                dialogView.findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).check(
                                                    R.id.btnAdult
                                                )
                                            }
                                            2 -> {
                                                dialogView.findViewById<MaterialButtonToggleGroup>(R.id.toggleButton).visibility = View.GONE
                                            }
                                        }
                                        MaterialAlertDialogBuilder(context)
                                            .setTitle(getString(R.string.input_shoe_size))
                                            .setMessage(getString(R.string.shoe_size_input_msg))
                                            .setView(dialogView)
                                            .setPositiveButton(getString(R.string.OK)) { _, _ ->
                                                val toggleGroupCheckedId =
                                                    dialogView.findViewById<MaterialButtonToggleGroup>(
                                                        R.id.toggleButton
                                                    ).checkedButtonId
                                                // If editText is null the text becomes the string
                                                // "null", which fails to parse, so nothing is saved.
                                                // Any other unparseable size is also dropped
                                                // silently.
                                                val shoesSizeValue =
                                                    dialogView.findViewById<TextInputLayout>(R.id.shoeSizeTextField).editText?.text.toString().toDoubleOrNull()
                                                shoesSizeValue?.let { shoeSize ->
                                                    val length =
                                                    when (it) {
                                                        // Example: a US man's size 9 gives (9 + 22) / 3 ×
                                                        // 2.54 ≈ 26.25, and footLength2Area(26.25) ≈ 183.6,
                                                        // stored as 184.
                                                        0 -> usShoeSize2Length(
                                                            toggleGroupCheckedId == R.id.btnChild,
                                                            toggleGroupCheckedId == R.id.btnWoman,
                                                            shoeSize
                                                        )
                                                        1 -> ukShoeSize2Length(
                                                            toggleGroupCheckedId == R.id.btnChild,
                                                            shoeSize
                                                        )
                                                        2 -> euShoeSize2Length(shoeSize)

                                                        else -> null
                                                    }
                                                    length?.let { footLength ->
                                                        val value =
                                                            footLength2Area(footLength).roundToInt()
                                                        when (item) {
                                                            PersonalSettingsItem.LEFT_FOOT_AREA -> userSetting?.leftFootArea =
                                                                value
                                                        PersonalSettingsItem.RIGHT_FOOT_AREA -> userSetting?.rightFootArea =
                                                            value
                                                        else -> Unit
                                                       }
                                                        viewAdapter.notifyItemChanged(i)
                                                    }
                                                }
                                            }
                                            .setNegativeButton(getString(R.string.Cancel)){ _, _ -> } // do nothing
                                            .show()
                                    }
                                    true
                                }
                                else -> true
                            }
                        }

                        //displaying the popup
                        popup.show()
                    }
                }
            }
        }
    }

    /**
     * Rebinds all rows. It is called after a weight edit and at the end of every cloud fetch, and
     * needs viewAdapter to be set already.
     */
    fun refreshUI(){
        viewAdapter.notifyDataSetChanged()
    }

    /**
     * Declaration order is the on-screen row order, and getItemCount is the number of constants.
     * The label getter and the value in onBindViewHolder are when expressions, so the compiler
     * demands a branch there for any new constant.
     */
    enum class PersonalSettingsItem{
        WEIGHT, HEIGHT, LEFT_HAND_AREA, RIGHT_HAND_AREA, LEFT_FOOT_AREA, RIGHT_FOOT_AREA, LEFT_FOREARM_AREA, RIGHT_FOREARM_AREA
    }
    /**
     * A member extension so it can call the fragment's getString, which means it only works while
     * the fragment is attached.
     */
    val PersonalSettingsItem.label: String get() = when(this){
        PersonalSettingsItem.WEIGHT -> getString(R.string.weight)
        PersonalSettingsItem.HEIGHT -> getString(R.string.height)
        PersonalSettingsItem.LEFT_HAND_AREA -> getString(R.string.left_hand_area)
        PersonalSettingsItem.RIGHT_HAND_AREA -> getString(R.string.right_hand_area)
        PersonalSettingsItem.LEFT_FOOT_AREA -> getString(R.string.left_foot_area)
        PersonalSettingsItem.RIGHT_FOOT_AREA -> getString(R.string.right_foot_area)
        PersonalSettingsItem.LEFT_FOREARM_AREA -> getString(R.string.left_forearm_area)
        PersonalSettingsItem.RIGHT_FOREARM_AREA -> getString(R.string.right_forearm_area)
    }


    /**
     * Squares the length and scales it by a fixed factor; for example 19 gives 361 × 0.44963… ≈
     * 162.3.
     */
    fun handLength2Area(value: Double) = value * value * 0.44963748649

    /**
     * Linear in both length and width; for example, length 19 and width 8.5 give 19 / 407 × 74482
     * × (8.5 / 252) ≈ 117.3.
     */
    fun handLengthWidth2Area(length: Double, width: Double): Double = length / 407 * 74482 *  (width/ 252.0)

    /**
     * Same shape as handLength2Area but with its own factor; for example 25 gives ≈ 166.6.
     */
    fun footLength2Area(length: Double) = length * length * 0.26654374178

    /**
     * Since 2.54 / 1.27 = 2, the result is (value − 2) × 2 / 3; for example, size 42 gives 40 × 2
     * / 3 ≈ 26.67. Sizes at or below 2 give zero or a negative length.
     */
    fun euShoeSize2Length(value: Double): Double {
        val displayIncrementMark3ths = 1.27
        val mondoPointSize = 2.0
        val threePointsPerCm = 2.54
        return (value - mondoPointSize) / displayIncrementMark3ths / 3.0 * threePointsPerCm
    }

    /**
     * Adds 23 for adults or 10 for children, divides by 3 and multiplies by 2.54. For example,
     * adult 8 gives 31 / 3 × 2.54 ≈ 26.25, and child 10 gives 20 / 3 × 2.54 ≈ 16.93.
     */
    fun ukShoeSize2Length(isChild: Boolean, value: Double): Double {
        val adultOffset = 23.0
        val childOffset = 10.0
        val threePointsPerCm = 2.54
        return (value + if (isChild) childOffset else adultOffset) /3 * threePointsPerCm
    }

    /**
     * The child offset ignores isFemale; otherwise a woman's size adds 21 and a man's adds 22. The
     * same size 9 therefore gives 25.4 for a woman and ≈ 26.25 for a man.
     */
    fun usShoeSize2Length(isChild: Boolean, isFemale: Boolean, value: Double): Double {
        val childOffset = 9.67
        val adultWomanOffset = 21.0
        val adultManOffset = 22.0
        val threePointsPerCm = 2.54
        return (value +
                if (isChild) {
                    childOffset
                } else {
                    if(isFemale){
                        adultWomanOffset
                    }else{
                        adultManOffset
                    } }
                ) /3 * threePointsPerCm
    }

    /**
     * Inner so it can read userSetting, userTable and the label getter from the fragment; it keeps
     * no data list of its own.
     */
    inner class PersonalSettingsRecyclerViewAdapter :
        RecyclerView.Adapter<PersonalSettingsRecyclerViewAdapter.ViewHolder>() {

        // Provide a reference to the views for each data item.
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            /**
             * Looked up once per holder and reused each time the holder is rebound.
             */
            private val txtLabel: TextView = itemView.findViewById(R.id.txtLabel)
            private val txtValue: TextView = itemView.findViewById(R.id.txtValue)

            fun bind(label: String, value: String) {
                txtLabel.text = label
                txtValue.text = value
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.personal_settings_item, parent, false)

            return ViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            val item =
                PersonalSettingsItem.values()[position]
            // A value above zero is formatted with its unit string, and zero or a negative value
            // shows "-". A missing store (userTable not loaded for weight, or userSetting null)
            // gives null, which the elvis below also turns into "-".
            val value = when(item){
                // Weight comes from the cloud row, so a weight saved only locally before the row
                // loads does not show here.
                PersonalSettingsItem.WEIGHT -> (userTable?.getUserWeight())?.let { if (it>0) getString(R.string.weight_d_kg, it) else "-" }
                PersonalSettingsItem.HEIGHT -> userSetting?.height?.let { if (it>0) getString(
                    R.string.d_cm,
                    it
                ) else  "-" }
                PersonalSettingsItem.LEFT_HAND_AREA -> userSetting?.leftHandArea?.let { if (it>0) getString(
                    R.string.d_cm2,
                    it
                ) else "-" }
                PersonalSettingsItem.RIGHT_HAND_AREA -> userSetting?.rightHandArea?.let { if (it>0) getString(
                    R.string.d_cm2,
                    it
                ) else "-" }
                PersonalSettingsItem.LEFT_FOOT_AREA -> userSetting?.leftFootArea?.let { if (it>0) getString(
                    R.string.d_cm2,
                    it
                ) else "-" }
                PersonalSettingsItem.RIGHT_FOOT_AREA -> userSetting?.rightFootArea?.let { if (it>0) getString(
                    R.string.d_cm2,
                    it
                ) else "-" }
                PersonalSettingsItem.LEFT_FOREARM_AREA -> userSetting?.leftForearmArea?.let { if (it>0) getString(
                    R.string.d_cm2,
                    it
                ) else "-" }
                PersonalSettingsItem.RIGHT_FOREARM_AREA -> userSetting?.rightForearmArea?.let { if (it>0) getString(
                    R.string.d_cm2,
                    it
                ) else "-" }
            } ?: "-"
            holder.bind(item.label, value)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = PersonalSettingsItem.values().size

    }

    /**
     * Loads the user row on the IO dispatcher, keyed by cacheUserEmail; if that is null, no load
     * happens but the list is still refreshed. On success the cloud weight overwrites the local
     * weight. Any exception is logged under the class name, with "null" when there is no message,
     * and userTable keeps its previous value.
     */
    private fun fetchUserTableFromCloud() {
        lifecycleScope.launch(Dispatchers.IO) {
            val clientManager = AWSMobileClient.defaultMobileClient()
            val dynamoDBMapper = clientManager.dynamoDBMapper
            userSetting?.cacheUserEmail?.let {
                try {
                    userTable =
                        dynamoDBMapper.load(MarlinUserTable::class.java, it)

                    userTable?.getUserWeight()?.also { weight ->
                        userSetting?.setUserWeightInt(weight)
                    }
                } catch (e: Exception) {
                    Log.e(javaClass.simpleName, e.message ?: "null")
                }
            }

            // A child coroutine on the main dispatcher, because adapter notifications must run on
            // the UI thread; it runs after the load whether or not the load succeeded.
            launch(Dispatchers.Main) {
                refreshUI()
            }

        }
    }

    /**
     * If no row is loaded yet, loads one and stamps it with the local weight, falling back to the
     * row's own weight. It then saves whatever row exists and finally fetches again, which copies
     * the saved weight back into userSetting and refreshes the list. With no cached email,
     * userTable stays null and nothing is saved.
     */
    fun updateUserTableToCloud() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (userTable == null) {
                    userTable = userSetting?.cacheUserEmail?.let { AWSMobileClient.defaultMobileClient().dynamoDBMapper.load(MarlinUserTable::class.java, it) }
                        ?.apply { setUserWeight(userSetting?.userWeightInt ?: getUserWeight()) }
                }
                userTable?.let {
                    // The safe call skips the save when the mapper is null.
                    AWSMobileClient.defaultMobileClient().dynamoDBMapper?.save(it)
                }
            } catch (e: Exception) {
                Log.e(javaClass.simpleName, e.message ?: "null")
            }
            // Placed after the try, so a failed load or save still triggers the reload and the
            // refresh.
            fetchUserTableFromCloud()
        }
    }

    companion object {

        /**
         * The class's simple name, used as a tag.
         */
        val TAG = PersonalSettingsFragment::class.simpleName

        /**
         * Returns a new fragment whose arguments are an empty bundle.
         */
        @JvmStatic
        fun newInstance() =
            PersonalSettingsFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

}
