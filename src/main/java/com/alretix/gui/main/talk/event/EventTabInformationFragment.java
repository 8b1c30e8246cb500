/*
 * Shows an event's main details with a square picture, a like button and a like counter. The
 * button's click listener makes the counter visible, reads its text as a number, adds one, writes
 * the result back and swaps the button icon to the liked image.
 */
package com.alretix.gui.main.talk.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.alretix.gui.R;
import com.alretix.gui.custom.widget.SquareImageView;

public class EventTabInformationFragment extends Fragment {

    SquareImageView photoMainIv;
    AppCompatImageButton ibLike;
    AppCompatTextView tvLikeCounter;

    public static EventTabInformationFragment newInstance() {
        return new EventTabInformationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_tab_information, container, false);
        photoMainIv = (SquareImageView) rootView.findViewById(R.id.iv_event_picture);
        tvLikeCounter = (AppCompatTextView) rootView.findViewById(R.id.tv_event_tab_info_like_counter);
        ibLike = (AppCompatImageButton) rootView.findViewById(R.id.ib_event_tab_info_like);
        ibLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvLikeCounter.setVisibility(View.VISIBLE);
                // The counter text must hold a decimal integer or parseInt throws
                // NumberFormatException; "4" becomes 5 and is shown as "5", and each further tap
                // adds one more.
                int oldCounter = Integer.parseInt(tvLikeCounter.getText().toString());
                int newCounter = oldCounter + 1;
                tvLikeCounter.setText(String.valueOf(newCounter));
                ibLike.setImageResource(R.drawable.ic_liked);
            }

        });
        return rootView;
    }
}
