// Stand-in for Google Play services' vision Detector, which Maven Central does not serve: only the
// members that MainActivity calls, and receiveFrame, through which CameraSource hands on a picture.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T>
{
    private Processor<T> processor;

    /** Finds the items in one picture, keyed by their index. */
    public abstract SparseArray<T> detect(Bitmap picture);

    public boolean isOperational()
    {
        return true;
    }

    public void setProcessor(Processor<T> processor)
    {
        this.processor = processor;
    }

    /** Releases the processor too; a released detector passes nothing on. */
    public void release()
    {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    void receiveFrame(Bitmap picture)
    {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(detect(picture)));
        }
    }

    public interface Processor<T>
    {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T>
    {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items)
        {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems()
        {
            return items;
        }
    }
}
