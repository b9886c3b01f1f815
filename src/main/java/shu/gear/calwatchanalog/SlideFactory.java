package shu.gear.calwatchanalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Intro slide that shows one picture, its drawable kept in the arguments.
 */
public class SlideFactory extends Fragment {

    /**
     * Implemented by the intro activity; the slides call nothing on it.
     */
    public interface Listener {
    }

    public static Fragment createSlide(int drawable) {
        Bundle args = new Bundle();
        args.putInt("drawable", drawable);
        SlideFactory slide = new SlideFactory();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getContext());
        image.setImageResource(requireArguments().getInt("drawable"));
        return image;
    }
}
