/*
 * Stands in for android-all's EGLContextImpl on the test host, whose GL (GLImpl) reaches natives
 * that do not exist there; see EGLImpl. Its GL10 accepts every call, draws nothing and reports no
 * error.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;
    int mClientVersion;

    private final GL mGL = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
            new Class<?>[] { GL10.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        }
                        return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : "GL10 of " + EGLContextImpl.this;
                    }
                    // glGetError answers GL_NO_ERROR; every other call draws nothing.
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                }
            });

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return mGL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
