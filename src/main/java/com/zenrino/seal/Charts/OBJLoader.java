/*
 * Loads a triangle mesh in OBJ text form from an InputStream into flat per-vertex position and
 * normal arrays, scaling positions by a factor, plus one fixed RGBA colour. getInstance caches one
 * loader per name and scale in a static map, and the loader keeps the stream it was first given.
 * openfile parses on a worker thread but joins it at once, so the caller blocks until parsing
 * ends. Parsing reads the stream twice, counting lines and then reading values, so the stream must
 * reset() back to its start. After a successful load, fileOpened makes later openfile calls return
 * true without parsing.
 */
package com.zenrino.seal.Charts;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Semaphore;

public class OBJLoader {

    public static HashMap<String, OBJLoader> instance = new HashMap<>();

    public float[] posData;
    public float[] ColorData;
    public float[] normData;

    /**
     * Always three times the face count, since each face is read as a triangle.
     */
    public int nVertices; // per face has 3 vertices

    /**
     * First pass uses these as counts to size the arrays; second pass zeroes them and reuses them
     * as write indices.
     */
    private int npositions, ntexels, nnormals, nfaces;

    private InputStream inputStream;

    private boolean fileOpened = false;

    private Thread fileLoadingThread = null;

    private float scaleFactor = 1;

    private Semaphore fileLock = new Semaphore(1);

    private static final String TAG = "OBJLoader";

    // get the single instance of the object loaded for this name and scale
    public static OBJLoader getInstance(String objName, InputStream inputStream, float scaleFactor){

        // objName to guarantee uniquesness

        objName += "@" + scaleFactor;

        if(!instance.containsKey(objName)){
            instance.put(objName, new OBJLoader(inputStream, scaleFactor));
        }

        return instance.get(objName);
    }


    public OBJLoader( InputStream inputStream, float scaleFactor){
        this.inputStream = inputStream;
        nVertices = npositions = ntexels = nnormals = nfaces = 0;
        this.scaleFactor = scaleFactor;
    }

    public boolean openfile() {
        // Waits for any earlier load still in progress before checking fileOpened.
        if (fileLoadingThread != null && fileLoadingThread.isAlive()) {
            try {
                fileLoadingThread.join();
                fileLoadingThread = null;
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        if (fileOpened)
            return true;

        fileLoadingThread = new Thread(new Runnable() {
            @Override
            public void run()  {
                try {
                    InputStream is = inputStream;
                    is.reset();
                    Scanner fileStrings = new Scanner(is);
                    fileStrings.reset();

                    while (fileStrings.hasNext()) {
                        String lbuff = fileStrings.nextLine();
                        // Array sizes come from substring tests on whole lines, tried in the order
                        // "v ", "vt", "vn", "f ".
                        if (lbuff.contains("v ")) {
                            npositions += 1;
                        } else if (lbuff.contains("vt")) {
                            ntexels += 1;
                        } else if (lbuff.contains("vn")) {
                            nnormals += 1;
                        } else if (lbuff.contains("f ")) {
                            nfaces += 1;
                        }
                    }
                    nVertices = nfaces * 3;
                    float[][] positions = new float[npositions][3];
                    float[][] texels = new float[ntexels][3];
                    float[][] normals = new float[nnormals][3];
                    int[][] faces = new int[nfaces][9];

                    is.reset();
                    Scanner objscanner = new Scanner(is);
                    objscanner.reset();
                    // Splitting on space, slash, CR and LF turns "f 1/2/3 4/5/6 7/8/9" into nine
                    // integers, so each face must be a triangle giving all three of position,
                    // texel and normal indices.
                    objscanner.useDelimiter("[ /\r\n]"); //regular expressions
                    npositions = ntexels = nnormals = nfaces = 0;

                    while (objscanner.hasNext()) {
                        String lbuff = objscanner.next();
                        if (lbuff.equalsIgnoreCase("v")) {
                            positions[npositions][0] = objscanner.nextFloat() * scaleFactor;
                            positions[npositions][1] = objscanner.nextFloat() * scaleFactor;
                            positions[npositions][2] = objscanner.nextFloat() * scaleFactor;
                            npositions += 1;

                        } else if (lbuff.equalsIgnoreCase("vt")) {
                            texels[ntexels][0] = objscanner.nextFloat();
                            texels[ntexels][1] = objscanner.nextFloat();
                            ntexels += 1;

                        } else if (lbuff.equalsIgnoreCase("vn")) {
                            normals[nnormals][0] = objscanner.nextFloat();
                            normals[nnormals][1] = objscanner.nextFloat();
                            normals[nnormals][2] = objscanner.nextFloat();
                            nnormals += 1;

                        } else if (lbuff.equalsIgnoreCase("f")) {
                            faces[nfaces][0] = objscanner.nextInt();
                            faces[nfaces][1] = objscanner.nextInt();
                            faces[nfaces][2] = objscanner.nextInt();
                            faces[nfaces][3] = objscanner.nextInt();
                            faces[nfaces][4] = objscanner.nextInt();
                            faces[nfaces][5] = objscanner.nextInt();
                            faces[nfaces][6] = objscanner.nextInt();
                            faces[nfaces][7] = objscanner.nextInt();
                            faces[nfaces][8] = objscanner.nextInt();
                            nfaces += 1;
                        } else {
                            // Skips the rest of any line whose first token is not recognised.
                            objscanner.nextLine();	//comments and other lines
                        }
                    }
                    posData = new float[nVertices * 3];
                    normData = new float[nVertices * 3];
                    ColorData = new float[4];

                    for (int i = 0; i < nfaces; i++){
                        for (int j = 0; j < 3; j++)	{
                            // OBJ indices start at 1, so token 5 selects positions[4]; per face
                            // the nine ints run position, texel, normal for each corner.
                            int vIndex = (faces[i][j * 3] - 1);
                            int nIndex = (faces[i][j * 3 + 2] - 1);
                            int tIndex = (faces[i][j * 3 + 1]);
                            for (int p = 0; p < 3; p++){
                                // Output is packed as face*9 + corner*3 + component, e.g. face 2,
                                // corner 1, y lands at 2*9 + 3 + 1 = 22.
                                posData[i * 9 + j * 3 + p] = positions[vIndex][p];
                                normData[i * 9 + j * 3 + p] = normals[nIndex][p];
                            }
                        }
                    }
                    // Opaque blue, used for the whole mesh.
                    ColorData[0] = 0.f;
                    ColorData[1] = 0.f;
                    ColorData[2] = 1.f;
                    ColorData[3] = 1.f;

                    fileOpened = true;
                } catch (Exception e) {
                    System.err.println("Couldn't find file!");
                    fileOpened = false;
                }
            }
        });
        // Joining right after start makes openfile synchronous; fileOpened is read only after the
        // worker has finished.
        fileLoadingThread.start();
        try {
            fileLoadingThread.join();
            fileLoadingThread = null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return fileOpened;

    }

}
