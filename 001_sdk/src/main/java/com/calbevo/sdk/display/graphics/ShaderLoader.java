/*
 * Builds a GL program from a vertex shader and a fragment shader stored as app assets. loadProgram
 * reads both sources, compiles each one, binds attributes 0 and 1 to the names the meshes feed,
 * links them, and returns the program id. Compile and link failures return 0 with the GPU log
 * printed to standard output. Every call needs a current GL context on the calling thread.
 */
package com.calbevo.sdk.display.graphics;

import android.content.res.AssetManager;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;

public class ShaderLoader {

    private AssetManager assets;

    public ShaderLoader(AssetManager assets) {
        this.assets = assets;
    }

    private String readShaderSource(String filepath)
    {
        // Names are relative to a Shaders folder in the assets, so x.vert opens Shaders/x.vert.
        String path = "Shaders/" + filepath;
        String result = "";
        try {
            InputStream is = assets.open(path);

            BufferedReader in
                    = new BufferedReader(new InputStreamReader(is));

            String line;

            StringBuilder builder = new StringBuilder();

            while((line = in.readLine()) != null) {
                // readLine strips line terminators, so a newline is added back to keep each GLSL
                // line, such as a #version directive or a // comment, from running into the next.
                builder.append(line).append("\n");
            }

            in.close();

            is.close();

            result = builder.toString();
            System.out.println("Loaded shader file: " + path);
        } catch (IOException e) {
            // The error is only printed, and the caller gets the empty string.
            System.out.println("Error loading " + filepath + " : " + e);
        }

        return result;
    }

    private int compileShader(String source, String shaderName, int typeOfShader) {
        int shader = GLES20.glCreateShader(typeOfShader);

        IntBuffer success = IntBuffer.allocate(1);

        GLES20.glShaderSource(shader, source);

        GLES20.glCompileShader(shader);

        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, success);

        // A zero status means compilation failed, and 0 is returned in place of the shader id.
        if (success.get(0) == 0) {
            String errorString = GLES20.glGetShaderInfoLog(shader);
            System.out.println("Shader link error:");
            if (errorString != null && !errorString.equals("")) {
                System.out.println(errorString);
            } else {
                System.out.println("No error message received from GPU");
            }
            return 0;
        }

        System.out.println("Shader compiled");

        return shader;
    }

    public int loadProgram(String vertexShader, String fragmentShader) {
        String vertexSrc = readShaderSource(vertexShader);
        String fragmentSrc = readShaderSource(fragmentShader);

        int vShader = compileShader(vertexSrc, "vertex shader", GLES20.GL_VERTEX_SHADER);
        int fShader = compileShader(fragmentSrc, "fragment shader", GLES20.GL_FRAGMENT_SHADER);

        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vShader);
        GLES20.glAttachShader(p, fShader);
        // The meshes feed positions to attribute 0 and streamed values to attribute 1.
        GLES20.glBindAttribLocation(p, 0, "a_position");
        GLES20.glBindAttribLocation(p, 1, "a_value");
        // Attribute bindings only take effect at link time, so they must be set before this call.
        GLES20.glLinkProgram(p);

        IntBuffer success = IntBuffer.allocate(1);

        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, success);

        // A zero link status means failure, and 0 is returned, which GL treats as no program.
        if (success.get(0) == 0) {
            String errorString = GLES20.glGetProgramInfoLog(p);
            System.out.println("Program link error:");
            if (errorString != null && !errorString.equals("")) {
                System.out.println(errorString);
            } else {
                System.out.println("No error message received from GPU");
            }
            return 0;
        }

        System.out.println("Program compiled");

        return p;
    }

}
