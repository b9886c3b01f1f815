// Stand-in for AppIntro's AppIntroFragment (com.github.paolorotolo:appintro) on androidx.fragment:
// a slide showing title, image and description in the colours of its SliderPage.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

public class AppIntroFragment extends Fragment {

    /**
     * Copies the page's current values into the arguments, so later changes to the page do not
     * reach this slide.
     */
    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putCharSequence("title", page.getTitle());
        args.putCharSequence("desc", page.getDescription());
        args.putInt("drawable", page.getImageDrawable());
        args.putInt("bg_color", page.getBgColor());
        args.putInt("title_color", page.getTitleColor());
        args.putInt("desc_color", page.getDescColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the slide's views in code, where the library inflates an XML layout for the slide.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt("bg_color"));

        TextView title = new TextView(getContext());
        title.setText(args.getCharSequence("title"));
        title.setTextColor(args.getInt("title_color"));
        layout.addView(title);

        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("drawable"));
        layout.addView(image);

        TextView desc = new TextView(getContext());
        desc.setText(args.getCharSequence("desc"));
        desc.setTextColor(args.getInt("desc_color"));
        layout.addView(desc);
        return layout;
    }
}
