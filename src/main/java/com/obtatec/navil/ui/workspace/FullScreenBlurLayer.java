/*
 * Blur layer covering the whole display, which takes its snapshot by calling Surface.screenshot
 * through reflection.
 */
package com.obtatec.navil.ui.workspace;

import android.graphics.Bitmap;

import com.obtatec.navil.G;
import com.obtatec.navil.ui.framework.SView;

import java.lang.reflect.Method;

public class FullScreenBlurLayer extends BlurLayer
{   
    public FullScreenBlurLayer()
    {
        super();
    }
    @Override
    public SView copy()
    {
        return null;
    }
    
    @Override
    public void getSuggestPos(int[] pos)
    {
        // Fills pos as x, y, width, height, so the array needs at least four slots.
        pos[0] = 0;
        pos[1] = 0;
        pos[2] = G.sDisplayWidth;
        pos[3] = G.sDisplayHeight;
    }
    
    @Override
    protected Bitmap getSnapshot()
    {
        Bitmap bmp = null;
        try
        {
            // Looks up the static screenshot(int, int) method by name at run time. Any lookup or
            // invocation failure is rethrown as an unchecked exception.
            Class<?> c = Class.forName("android.view.Surface");
            Method method = c.getMethod("screenshot", int.class, int.class);
            bmp = (Bitmap) method.invoke(c, G.sDisplayWidth, G.sDisplayHeight);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return bmp;
    }

    
}
