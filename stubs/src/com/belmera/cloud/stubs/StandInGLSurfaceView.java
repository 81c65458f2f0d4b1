// Stand-in for the device's GPU behind GLSurfaceView (a Robolectric shadow).
package com.belmera.cloud.stubs;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in GPU for GLSurfaceView under Robolectric: no GLThread, no EGL. The renderer's callbacks run
 * on the main thread once the view is attached, against a GL10 proxy whose glGetString answers
 * RENDERER/VENDOR/VERSION and whose other calls do nothing. Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class StandInGLSurfaceView extends ShadowGLSurfaceView {
    public static final String RENDERER = "Robolectric stand-in GPU";
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGetString")) {
                    int name = (Integer) args[0];
                    return name == GL10.GL_RENDERER ? RENDERER : name == GL10.GL_VENDOR ? "Robolectric" : "OpenGL ES 2.0 stand-in";
                }
                Class<?> r = method.getReturnType();
                return r == int.class ? 0 : r == boolean.class ? false : r == float.class ? 0f : null;
            });
    private static final EGLConfig CONFIG = new EGLConfig() {};

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private boolean surfaceUp;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer; // the real one starts a GLThread; the stand-in does not
    }

    @Implementation
    protected void onAttachedToWindow() {
        view.post(() -> { // after the first layout, as a surface would come up
            if (renderer != null && !surfaceUp) {
                surfaceUp = true;
                renderer.onSurfaceCreated(GL, CONFIG);
                renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
                renderer.onDrawFrame(GL);
            }
        });
    }

    @Implementation protected void onDetachedFromWindow() { surfaceUp = false; }
    @Implementation protected void surfaceCreated(SurfaceHolder holder) {}
    @Implementation protected void surfaceDestroyed(SurfaceHolder holder) {}
    @Implementation protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
}
