package com.sonyericsson.conversations.provisioning;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sonyericsson.conversations.R;

/**
 * The UI displayed to the first time Joyn user
 *
 */
public final class JoynWelcomeScreenFragment extends Fragment {
    /**
     * Gets the fragment instance for a given pager position
     *
     * @param pagerPosition UI position to be displayed
     * @return Fragment for welcome Screen
     */
    public static Fragment newInstance(final int pagerPosition) {
        final JoynWelcomeScreenFragment f = new JoynWelcomeScreenFragment();
        final Bundle args = new Bundle();
        args.putInt("position", pagerPosition);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The position comes from newInstance; only 0, 1 and 2 have pages.
        final int position = getArguments().getInt("position");
        View v = null;
        switch (position) {
            case 0: v = inflater.inflate(R.layout.joyn_welcome_screen_chat_messages_page,
                    container, false);
                break;
            case 1: v = inflater.inflate(R.layout.joyn_welcome_screen_status_and_sms_page,
                    container, false);
                break;
            case 2: v = inflater.inflate(R.layout.joyn_welcome_screen_media_page,
                    container, false);
                break;
            // Any other position returns null, giving the pager an empty page; NUM_PAGES in the
            // activity keeps positions within 0 to 2.
            default: break;
        }
        return v;
    }
}
