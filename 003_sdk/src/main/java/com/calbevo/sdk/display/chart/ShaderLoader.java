/*
 * Builds a linked GL program from a vertex shader and a fragment shader stored under the Shaders/
 * asset folder. createProgram reads both sources, compiles each one, attaches them to a new
 * program and links it, returning the program handle, or 0 if linking fails. Problems are printed
 * to standard output rather than thrown, and every GL call needs a current GL context on the
 * calling thread.
 */
package com.calbevo.sdk.display.chart;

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
	
	/**
	 * Returns the file's lines with a newline after each one; on an IOException it prints the
	 * error and returns an empty string instead.
	 */
	private String readShaderSource(String shaderFileName) {
        // read shader program from assets
		String fileName = "Shaders/" + shaderFileName;
		try {
	        InputStream is = assets.open(fileName);

	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder out = new StringBuilder();
	        String line = reader.readLine();

	        while (line != null) {
	         out.append(line).append("\n");
	         line = reader.readLine();
	        }

	        reader.close();
	        is.close();

            System.out.println("Loaded shader file: " + fileName);

	        return out.toString();
	    } catch(IOException e) {
            System.out.println("Error loading " + shaderFileName + " : " + e);
	    }

		// return empty string on error
		return "";
	}
	
	/**
	 * Returns the shader handle, or 0 after printing the driver's info log when GL_COMPILE_STATUS
	 * reports false.
	 */
	private int compileShader(String shaderSource, String shaderName, int shaderType) {
        // compiling shader
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);

        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status);

        if (status.get(0) == GLES20.GL_FALSE) {
            // if failed, print the info log and return 0
            String infoLog = GLES20.glGetShaderInfoLog(shader);

            System.out.println("Shader link error:");

            // Both a null log and an empty log mean the driver gave no details.
            if (infoLog == null || infoLog.equals("")) {
                System.out.println("No error message received from GPU");
            } else {
                System.out.println(infoLog);
            }

            return 0;
        }

        System.out.println("Shader compiled");
        
        return shader;
	}

	public int createProgram(String vertexShaderFile, String fragmentShaderFile) {
        String vsSource = readShaderSource(vertexShaderFile);
        String fsSource = readShaderSource(fragmentShaderFile);

        // Compile results are not checked here; a failed shader comes back as 0, and the problem
        // then shows up through the link status check below.
        int vs = compileShader(vsSource, "vertex shader", GLES20.GL_VERTEX_SHADER);
        int fs = compileShader(fsSource, "fragment shader", GLES20.GL_FRAGMENT_SHADER);

        // linking shaders
        int program = GLES20.glCreateProgram();

        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);

        // linking all
        GLES20.glLinkProgram(program);
        
        // checking errors
        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status);

        // A failed link prints the program info log and returns 0, the same value a failed compile
        // produces.
        if (status.get(0) == GLES20.GL_FALSE) {
            String infoLog = GLES20.glGetProgramInfoLog(program);

            System.out.println("Program link error:");

            if (infoLog == null || infoLog.equals("")) {
                System.out.println("No error message received from GPU");
            } else {
                System.out.println(infoLog);
            }

            return 0;
        }

        System.out.println("Program compiled");

        return program;
	}
}
