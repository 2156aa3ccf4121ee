package dk.oblarel.venue.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Slide to confirm: letting go of the thumb at the end of the track confirms, letting go anywhere
 * else slides it back to the start.
 */
public class VenueSlideView extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnFinishListener {
        void onFinish();
    }

    private OnFinishListener mOnFinishListener;

    public VenueSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (getProgress() >= getMax() && mOnFinishListener != null) {
            mOnFinishListener.onFinish();
        } else {
            setProgress(0);
        }
    }
}
