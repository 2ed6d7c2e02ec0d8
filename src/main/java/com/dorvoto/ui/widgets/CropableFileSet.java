package com.dorvoto.ui.widgets;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * The images waiting to be cropped into screens, each with its device frame, orientation and
 * crop corners. Corners are 8 floats, x,y pairs for top-left, top-right, bottom-right and
 * bottom-left, as fractions of the image's width and height.
 */
public class CropableFileSet implements Parcelable {

    /**
     * What a crop thumbnail (CropableImageView) reads of an item.
     */
    public interface CropableImage {
        Uri getImageUrl();
        DeviceFrame getDeviceFrame();
        Orientation getOrientation();
        float[] getPoints();
        float[] defaultPoints(int width, int height);
    }

    /**
     * The same item as the crop screen (CropActivity) names it.
     */
    public interface CropableItem extends CropableImage {
        Uri getUri();
        DeviceFrame getFrame();
        float[] getDefaultPoints();
        float[] computeDefaultPoints(int width, int height);
    }

    public static class Item implements CropableItem {

        private final DeviceFrame frame;
        private final Orientation orientation;
        private final Uri uri;
        /**
         * Null until known: a camera shot brings the frame's corners, any other image gets the
         * frame centred in it on first computeDefaultPoints.
         */
        private float[] points;

        public Item(DeviceFrame frame, Orientation orientation, Uri uri, float[] points) {
            this.frame = frame;
            this.orientation = orientation;
            this.uri = uri;
            this.points = points;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public DeviceFrame getFrame() {
            return frame;
        }

        @Override
        public Orientation getOrientation() {
            return orientation;
        }

        @Override
        public float[] getDefaultPoints() {
            return points;
        }

        /**
         * The largest rect of the frame's shape centred in a width x height image, kept as the
         * item's points. A 1000x1000 image in a 1080x1920 portrait frame gives x 0.219..0.781.
         */
        @Override
        public float[] computeDefaultPoints(int width, int height) {
            Rect r = new Rect();
            frame.fitInside(0, 0, width, height, r, orientation);
            float left = r.left / (float) width;
            float top = r.top / (float) height;
            float right = r.right / (float) width;
            float bottom = r.bottom / (float) height;
            points = new float[]{left, top, right, top, right, bottom, left, bottom};
            return points;
        }

        @Override
        public Uri getImageUrl() {
            return uri;
        }

        @Override
        public DeviceFrame getDeviceFrame() {
            return frame;
        }

        @Override
        public float[] getPoints() {
            return points;
        }

        @Override
        public float[] defaultPoints(int width, int height) {
            return computeDefaultPoints(width, height);
        }
    }

    private final List<Item> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public Item get(int index) {
        return items.get(index);
    }

    public void add(Item item) {
        items.add(item);
    }

    /**
     * Null when the set is empty.
     */
    public Item getLast() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Per item: frame, orientation, uri, points (null points survive as null).
        dest.writeInt(items.size());
        for (Item item : items) {
            dest.writeSerializable(item.frame);
            dest.writeSerializable(item.orientation);
            dest.writeParcelable(item.uri, flags);
            dest.writeFloatArray(item.points);
        }
    }

    public static final Parcelable.Creator<CropableFileSet> CREATOR = new Parcelable.Creator<CropableFileSet>() {
        @Override
        public CropableFileSet createFromParcel(Parcel parcel) {
            CropableFileSet set = new CropableFileSet();
            int size = parcel.readInt();
            for (int i = 0; i < size; i++) {
                DeviceFrame frame = (DeviceFrame) parcel.readSerializable();
                Orientation orientation = (Orientation) parcel.readSerializable();
                Uri uri = parcel.readParcelable(Uri.class.getClassLoader());
                set.add(new Item(frame, orientation, uri, parcel.createFloatArray()));
            }
            return set;
        }

        @Override
        public CropableFileSet[] newArray(int size) {
            return new CropableFileSet[size];
        }
    };
}
