// Stand-in for Google Play services' vision CameraSource: the device camera, which this host does not
// have. While started it hands each picture held up to it with show(Bitmap) to its detector; a
// stopped or released camera passes nothing on.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource
{
    private static CameraSource running;
    private final Detector<?> detector;

    private CameraSource(Detector<?> detector)
    {
        this.detector = detector;
    }

    /** Holds a picture up to the running camera, if one is. */
    public static void show(Bitmap picture)
    {
        if (running != null) {
            running.detector.receiveFrame(picture);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException
    {
        running = this;
        return this;
    }

    public void stop()
    {
        if (running == this) {
            running = null;
        }
    }

    public void release()
    {
        stop();
    }

    public static class Builder
    {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector)
        {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height)
        {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled)
        {
            return this;
        }

        public CameraSource build()
        {
            return new CameraSource(detector);
        }
    }
}
