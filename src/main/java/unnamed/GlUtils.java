/*
 * Helpers for EGL and OpenGL ES 2.0 setup: error checks after EGL and GL calls, a native-order
 * float buffer for vertex data, and shader program building. createProgram compiles both shaders
 * through loadShader, links them, and calls checkGlesError between steps, so it has to run on a
 * thread with a current GL context.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;

public class GlUtils
{
    /**
     * Reports a pending EGL14 error through ErrorReporter instead of throwing, so the caller keeps
     * running.
     */
    public static void checkEglError(String msg)
    {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS)
        {
            ErrorReporter.report(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Same check for the EGL10 interface, reading the error from the given instance.
     */
    public static void checkEglError(EGL10 egl, String msg)
    {
        int error;
        if ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
        {
            ErrorReporter.report(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Logs and then throws on the first pending GL error, so the loop body runs at most once.
     */
    public static void checkGlesError(String op)
    {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
        {
            Log2.rootTree.e(op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords)
    {
        // Allocate a direct ByteBuffer, using 4 bytes per float, and copy coords into it.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        // GL reads the buffer as raw memory, so it must be direct and in the device's byte order;
        // eight coords give a 32-byte buffer.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        // Rewind after put so GL reads from the first float rather than from the end.
        fb.position(0);
        return fb;
    }

    public static int createProgram(String vertexSource, String fragmentSource)
    {
        int vertexShader;
        int fragmentShader;
        if ((vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)) == 0)
        {
            Log2.rootTree.e("Could not load vertex shader");
            return 0;
        }
        // When the fragment shader fails, the vertex shader already built is deleted so it is not
        // left behind.
        if ((fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)) == 0)
        {
            Log2.rootTree.e("Could not load pixel shader");
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlesError("glCreateProgram");
        if (program == 0)
        {
            Log2.rootTree.e("Could not create program");
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        checkGlesError("glAttachVertexShader");
        GLES20.glAttachShader(program, fragmentShader);
        checkGlesError("glAttachPixelShader");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link logs the program info log and ends with 0, the same failure value as the
        // earlier steps.
        if (status[0] != GLES20.GL_TRUE)
        {
            Log2.rootTree.e("Could not link program: %s", GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // Shaders are deleted on both paths; while still attached to a live program, GL only flags
        // them and frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        checkGlesError("After creating program");
        return program;
    }

    private static int loadShader(int shaderType, String source)
    {
        int shader;
        if ((shader = GLES20.glCreateShader(shaderType)) == 0)
        {
            Log2.rootTree.e("Cannot create shader of type %d", shaderType);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A zero status means the compile failed; the shader is deleted and 0 returned so
        // createProgram can stop.
        if (compiled[0] == 0)
        {
            Log2.rootTree.e("Could not compile shader %1$d: %2$s", shaderType, GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }
}
