package com.sonyericsson.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.model.Conversation;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.settings.Settings;
import com.sonyericsson.conversations.ui.util.CustomArrayAdapter;
import com.sonyericsson.conversations.util.ParticipantUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationTopPanel extends RelativeLayout {

    private static final String TAG = "ConversationTopPanel";

    /**
     * Remove the top panel so it can be re-added later.
     */
    public static final int PANEL_STATE_REMOVED = 0;

    /**
     * Sets the top panel in collapsed mode.
     */
    public static final int PANEL_STATE_COLLAPSED = 1;

    /**
     * Sets the top panel in expanded mode.
     */
    public static final int PANEL_STATE_EXPANDED = 2;

    private static final int PANEL_STATE_NONE = -1;

    /**
     * Panel mode normal is used for normal composing. People details etc are shown in a dropdown
     * area.
     */
    public static final int PANEL_MODE_NORMAL = 10;

    /**
     * Panel mode no title is used for a "landing screen" when forwarding messages or sending a new
     * one and no TO:-field has yet to be filled in. Here the TO:-field (which in this case
     * is not a full view but a button) is the only thing that is visible.
     */
    public static final int PANEL_MODE_NOTITLE = 11;

    /**
     * Panel mode send is used for sending a newly composed or forwarded message.
     */
    public static final int PANEL_MODE_SEND = 12;

    /**
     * Listener interface for communication with surrounding classes.
     */
    public interface TopPanelListener {
        /**
         * Called when a provided intent should be started.
         *
         * @param i preferrably one of the standard intents provided by
         *            {@link IntentFactory#getFactory}
         * @param requestCode if >= 0, then we request a subsequent activity, otherwise the call is
         *            handled by the activity or the operating system
         */
        void onRequestedStartActivity(Intent i, int requestCode);

        /**
         * Notification that the participants of the conversation shown in the panel has changed.
         */
        void onParticipantsChanged(List<Participant> newList);

        /**
         * Notification that the visibility of the dropdown of the panel has changed.
         *
         * @param visible true if the dropdown is now visible
         */
        void onPanelStateChanged(boolean visible);

        /**
         * Notifies the listener that the top panel is no longer highlighted and should have the
         * focus again.
         *
         * @return whether the event was consumed.
         */
        boolean unhighlightTopPanel();
    }

    /**
     * Clickable inner area of the basic panel.
     */
    private ViewGroup mTextArea;

    /**
     * Title
     */
    private TextView mTitleText;

    /**
     * Address displayed by the side of the name.
     */
    private TextView mAddressText;

    /**
     * The small arrow button pointing to down/up (dependent on state) which allows for expanding
     * or collapsing the dropdown.
     */
    private ImageView mStateIndicator;

    /**
     * The small icon to the left, used for displaying the group picture.
     */
    private ImageView mImageGroup;

    /*
     * The actual picture shown if one person shall be displayed.
     */
    private QuickContactBadge mQCTitleImage;

    /**
     * Holding frame for the visual elements of the panel either when it is set to be collapsed or
     * expanded.
     */
    private LinearLayout mExpandedPanelPane;

    /**
     * The “Add recipient” button.
     */
    private Button mAddRecipientButton;

    /**
     * The recipient's list.
     */
    private ListView mRecipientsListView;

    /**
     * Adapter to create rows for the recipient's list.
     */
    private CustomArrayAdapter<Participant> mParticipantListAdapter;

    /**
     * Recipients area.
     */
    private View mAddRecipientContainer;

    /**
     * The basic panel is comprised of a foreground item and a background item. This is the visible
     * canvas within the background image. all basic panel elements shall be within this view
     */
    private View mBasicTopPanel;

    /**
     * The background of the basic panel is comprised of a background image that stretches down
     * behind the wallpaper and any expanded part, as well as a solid background color so the
     * expanded state is not transparent.
     */
    private View mBasicTopPanelBg;

    /**
     * The pane that has a different background colour to easier separate the panel itself from the
     * bubble list that follows below
     */
    private View mPadding;

    /**
     * Divider between the top panel and the conversations.
     */
    private View mDivider;

    /**
     * Array of participants on this conversation.
     */
    private ArrayList<Participant> mParticipantList;

    /**
     * True when the state is PANEL_STATE_EXPANDED and the add recipient button is showing.
     */
    private boolean mTopPanelInEditMode;

    /**
     * The panel state.
     */
    private int mPanelState = -1;

    private boolean mIsExpandable;

    private boolean mConversationNeedsUpdate;

    /**
     * It can be NORMAL, NOTITLE or SEND.
     */
    private int mPanelMode;

    private TopPanelListener mTopPanelListener;

    private Context mContext;

    OnClickListener mBasicPanelOnClickListener;

    /**
     * Constructor of the conversation top panel. If panelMode is PANEL_MODE_NOTITLE, the panel will
     * only show the "Add recipient" button (there is no title in this mode).
     *
     * @param conv the {@link Conversation} data to present in the top panel.
     * @param context the shared context in which the UI elements are created.
     * @param topPanelListener the listener to notify when something interesting happens
     * @param panelMode the panel mode: PANEL_MODE_NORMAL, PANEL_MODE_NOTITLE or PANEL_MODE_SEND.
     * @param panelState the intial state of the panel, which shall be PANEL_STATE_EXPANDED,
     *            PANEL_STATE_COLLAPSED, or PANEL_STATE_REMOVED.
     */
    public ConversationTopPanel(Conversation conv, Context context,
            TopPanelListener topPanelListener, int panelMode, int panelState) {

        super(context);

        setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        mContext = context;
        mPanelMode = panelMode;
        mTopPanelListener = topPanelListener;

        // Copies the participants, so later additions here do not change the conversation's own
        // list.
        mParticipantList = new ArrayList<Participant>(conv.getParticipants());
        mTopPanelInEditMode = false;

        // Must run before the panels are built so that mIsExpandable is known when the initial
        // state is applied.
        resetExpandability(conv);

        createAndSetUpBasicPanel();
        // Must come before setTitleTextAndPicture, which changes the visibility of
        // mAddRecipientButton and would otherwise find it null.
        createAndSetUpExpandedPanel(panelState);

        setTitleTextAndPicture();

        addView(mBasicTopPanel, new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(mBasicTopPanelBg, new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        addView(mExpandedPanelPane);
        // The basic panel is added before its background, so it is raised here to be drawn above
        // both the background and the expanded pane.
        mBasicTopPanel.bringToFront();

        // In the no-title mode only the "Add recipient" button stays visible. The state calls for
        // this mode go through setPanelStateNoTitle and never show these views again.
        if (panelMode == PANEL_MODE_NOTITLE) {
            mBasicTopPanel.setVisibility(View.GONE);
            mBasicTopPanelBg.setVisibility(View.GONE);
            mPadding.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
            mAddRecipientButton.setVisibility(View.VISIBLE);
        }
    }

    private void createAndSetUpBasicPanel() {
        mBasicTopPanel = inflate(mContext, R.layout.semc_conversation_toppanel_basic, null);

        mTextArea = (ViewGroup) mBasicTopPanel.findViewById(R.id.conversation_toppanel_basic_inner);
        mTitleText = (TextView) mBasicTopPanel.findViewById(R.id.conversation_title_text);
        mAddressText = (TextView) mBasicTopPanel.findViewById(R.id.conversation_address_text);
        mQCTitleImage = (QuickContactBadge) mBasicTopPanel
                .findViewById(R.id.conversation_title_image);
        mImageGroup = (ImageView) mBasicTopPanel
                .findViewById(R.id.conversation_title_image_no_badge);
        mStateIndicator = (ImageView) mBasicTopPanel
                .findViewById(R.id.conversation_title_expand_button);

        // With a single participant there is nothing to expand, so the arrow is hidden.
        if (mParticipantList.size() == 1) {
            mStateIndicator.setVisibility(View.INVISIBLE);
        }

        mBasicTopPanelBg = inflate(mContext, R.layout.semc_conversation_toppanel_basic_bg, null);
    }

    private void setTitleTextAndPicture() {

        mBasicPanelOnClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Expands only when the conversation is expandable and has more than one
                // participant. A tap on an expanded panel always collapses it.
                if (mPanelState == PANEL_STATE_EXPANDED) {
                    setPanelState(PANEL_STATE_COLLAPSED, false);
                } else if (mPanelState == PANEL_STATE_COLLAPSED && mIsExpandable
                        && mParticipantList.size() > 1) {
                    setPanelState(PANEL_STATE_EXPANDED, false);
                }
            }
        };

        mTextArea.setOnClickListener(mBasicPanelOnClickListener);
        mStateIndicator.setOnClickListener(mBasicPanelOnClickListener);

        // Determines the top panel's content depending on the number of participants of
        // the conversation (0, 1, 2 or more).
        int nbrOfParticipants = mParticipantList.size();
        if (nbrOfParticipants == 0) {
            mTitleText.setText(R.string.conversations_strings_no_recipients_txt);

            mQCTitleImage.setVisibility(View.GONE);
            mImageGroup.setVisibility(View.GONE);
            mAddRecipientButton.setVisibility(View.VISIBLE);

        } else if (nbrOfParticipants == 1) {
            final Participant participant = mParticipantList.get(0);
            final Bitmap personPhoto = participant.getPersonPhoto(mContext);
            if (personPhoto != null) {
                mQCTitleImage.setImageBitmap(personPhoto);
                mQCTitleImage.assignContactUri(ContactsContract.Contacts.getLookupUri(
                        participant.getContactId(), participant.getPersonLookUpKey()));

                mQCTitleImage.setVisibility(View.VISIBLE);

                // The focused look is the photo with a highlight border layered on top. It is
                // swapped back to the plain photo when focus is lost.
                Drawable[] layers = new Drawable[2];
                layers[0] = new BitmapDrawable(getResources(), personPhoto);
                layers[1] = getResources().getDrawable(R.drawable.contact_picture_border_highlight);
                final LayerDrawable highlightedPersonPhoto = new LayerDrawable(layers);

                mQCTitleImage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mQCTitleImage.setImageDrawable(highlightedPersonPhoto);
                        } else {
                            mQCTitleImage.setImageBitmap(personPhoto);
                        }
                    }
                });
                mQCTitleImage.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // D-pad keys are handled only while collapsed. Down hands focus back
                        // through the listener, and left or right moves it to the title text.
                        if (event.getAction() == KeyEvent.ACTION_DOWN
                                && mPanelState == PANEL_STATE_COLLAPSED) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                return mTopPanelListener.unhighlightTopPanel();
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                return mTextArea.requestFocus();
                            }
                        }
                        return false;
                    }
                });
            }

            String displayName = ParticipantUtils.format(mContext, participant);
            mTitleText.setText(displayName);

            String address = participant.getAddress();
            // The address is shown only when it adds something beyond the displayed name.
            if (!TextUtils.isEmpty(address) && !address.equals(displayName)) {
                mAddressText.setText(address);
                mAddressText.setVisibility(View.VISIBLE);
            } else {
                mAddressText.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the arrow's space, so the title layout does not
            // shift.
            mStateIndicator.setVisibility(View.INVISIBLE);
            // With a single participant, this listener replaces the expand or collapse listener
            // set above, so a tap opens that participant instead.
            mTextArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    long contactId = participant.getContactId();

                    Intent intent;
                    // -1 means the participant has no stored contact. In that case the raw address
                    // is opened as a phone number or e-mail, and other types do nothing.
                    if (contactId != -1) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_URI, "" + contactId));
                    } else {
                        participant.setUseInputNumber(false);
                        // Type 1 is a phone number, type 2 an e-mail address.
                        if (participant.getType() == 1) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
                                    + participant.getAddress()));
                        } else if (participant.getType() == 2) {
                            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", participant.getAddress(), null));
                        } else {
                            // So far, we do not support any other types.
                            return;
                        }
                    }

                    // A negative request code means no result is expected.
                    mTopPanelListener.onRequestedStartActivity(intent, -1);
                }
            });
        } else {
            mImageGroup.setImageResource(R.drawable.semc_ic_avatar_group);
            mImageGroup.setVisibility(View.VISIBLE);
            mQCTitleImage.setVisibility(View.GONE);
            mQCTitleImage.setOnFocusChangeListener(null);
            mQCTitleImage.setOnKeyListener(null);
            mAddressText.setVisibility(View.GONE);
            mStateIndicator.setVisibility(View.VISIBLE);
            mTitleText.setText(ParticipantUtils.formatList(mContext, mParticipantList));
        }

        if (nbrOfParticipants > 0) {

            mTextArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    View basicView = findViewById(R.id.conversation_toppanel_basic);
                    if (hasFocus) {
                        basicView.setBackgroundResource(R.drawable.conv_drop_down_focused);
                    } else {
                        // A resource id of 0 removes the focused background.
                        basicView.setBackgroundResource(0);
                    }
                }
            });
            mTextArea.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            // eat the event when in collapsed mode
                            if (mPanelState == PANEL_STATE_COLLAPSED) {
                                return mTopPanelListener.unhighlightTopPanel();
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (mQCTitleImage.isFocusable()) {
                                mQCTitleImage.requestFocus();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    private void updateAddRecipientButton() {
    }

    /**
     * Creates the expanded part of the top panel. To be used once during the initialization of the
     * top panel. Changes to what is shown in the expanded part depending on mode is handled by
     * changing visibility.
     *
     * @param startState the state that shall be set when the top panel starts up.
     */
    private void createAndSetUpExpandedPanel(int startState) {
        mExpandedPanelPane = (LinearLayout) inflate(mContext,
                R.layout.semc_conversation_toppanel_expanded, null);
        mRecipientsListView = (ListView) mExpandedPanelPane
                .findViewById(R.id.conversation_toppanel_recipientslist);
        mAddRecipientButton = (Button) mExpandedPanelPane
                .findViewById(R.id.conversation_toppanel_addrecipient);
        mAddRecipientContainer = mExpandedPanelPane
                .findViewById(R.id.conversation_toppanel_container);
        mPadding = mExpandedPanelPane.findViewById(R.id.conversation_toppanel_padding);
        mDivider = mExpandedPanelPane.findViewById(R.id.conversation_toppanel_divider);

        // Listens to the "Add recipient" button and creates an intent for
        // picking more recipients.
        mAddRecipientButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = IntentFactory.getFactory(mContext).getRecipientPicker();
                int maxNrRecipients = Settings.getInstance(mContext)
                        .getPreferences()
                        .getInt("semc_pref_key_max_recipients", 0);
                // A value of 0 (also the default when the preference is unset) adds no limit extra
                // to the picker intent.
                if (maxNrRecipients != 0) {
                    i.putExtra("max_recipient", maxNrRecipients);
                }
                // 101 is the request code under which the picker's result comes back to the
                // listener.
                mTopPanelListener.onRequestedStartActivity(i, 101);
            }
        });

        mRecipientsListView.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (v instanceof ListView) {
                    // BACK moves focus to the title area but is not consumed here, so it still
                    // reaches other handlers.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mTextArea.requestFocus();
                    }
                    ListView list = (ListView) v;
                    int pos = list.getSelectedItemPosition();
                    // Consumes DPAD_DOWN on the last row so that focus stays in the list instead
                    // of leaving the panel.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                            && pos == list.getCount() - 1) {
                        return true;
                    }
                }
                return false;
            }
        });

        updateAddRecipientButton();

        // Creates a view for each item of the recipient's list.
        mParticipantListAdapter = new CustomArrayAdapter<Participant>(mContext,
                R.layout.semc_conversation_toppanel_recipient_item, mParticipantList) {

            @Override
            protected void bindView(View view, Participant participant) {
                ParticipantListViewItemsHolder rowViewHolder =
                        new ParticipantListViewItemsHolder(mContext, mTopPanelListener,
                                view, participant, 8);
                view.setTag(rowViewHolder);
            }

        };
        mRecipientsListView.setAdapter(mParticipantListAdapter);
        mRecipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParticipantListViewItemsHolder rowViewHolder =
                        (ParticipantListViewItemsHolder) view.getTag();
                // The flag is cleared before the row's click is handled.
                rowViewHolder.mParticipant.setUseInputNumber(false);
                rowViewHolder.onClickItem();
            }

        });

        // Runs while mPanelState is still PANEL_STATE_NONE, so any of the three start states is
        // accepted. The change is not animated because nothing has been laid out yet.
        setPanelStateNormal(startState, false, false);
    }

    /**
     * Get the current state of the panel (e.g. expanded, collapsed, removed).
     * @return the panel state code.
     */
    public int getPanelState() {
        return mPanelState;
    }

    /**
     * Set the panel to the new state. The panel will be opened, closed, or restored.
     * @param newPanelState
     *            The new state of the panel: expanded, collapsed, removed.
     * @param openInEditMode if state is expanded, we should open it in edit mode (if true); this
     *            is ignored in case of anything else.
     */
    public void setPanelState(int newPanelState, boolean openInEditMode) {
        if (mPanelMode != PANEL_MODE_NOTITLE) {
            setPanelStateNormal(newPanelState, true, openInEditMode);
        } else {
            setPanelStateNoTitle(newPanelState);
        }
    }

    public int getPanelMode() {
        return mPanelMode;
    }

    /**
     * Applies a transition only from an allowed previous state: REMOVED from COLLAPSED or NONE,
     * EXPANDED from COLLAPSED or NONE, and COLLAPSED from EXPANDED, REMOVED or NONE. Any other
     * request is logged as a warning and leaves mPanelState unchanged.
     */
    private void setPanelStateNormal(int newPanelState, boolean animateChange,
            boolean openInEditMode) {
        boolean illegalState = false, unhandledState = false;

        switch (newPanelState) {
            case PANEL_STATE_REMOVED:
                if (mPanelState != PANEL_STATE_COLLAPSED
                        && mPanelState != PANEL_STATE_NONE) {
                    illegalState = true;
                    break;
                }

                if (animateChange) {
                    Animation removePanelAnimation = AnimationUtils.loadAnimation(mContext,
                            R.anim.semc_conversation_top_panel_out);
                    removePanelAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Nothing.
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Nothing.
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            setVisibility(View.INVISIBLE);
                        }
                    });

                    // Fill-after keeps both views at the animation's end frame, and onAnimationEnd
                    // then hides the whole panel.
                    removePanelAnimation.setFillAfter(true);
                    mBasicTopPanel.startAnimation(removePanelAnimation);
                    mBasicTopPanelBg.startAnimation(removePanelAnimation);
                } else {
                    mBasicTopPanel.setVisibility(View.GONE);
                    mBasicTopPanelBg.setVisibility(View.GONE);
                    mExpandedPanelPane.setVisibility(View.INVISIBLE);
                }

                mPanelState = PANEL_STATE_REMOVED;
                break;
            case PANEL_STATE_COLLAPSED:
                if (mPanelState == PANEL_STATE_EXPANDED) {
                    // animate toppanel from expanded to collapsed (remove the expanding area)

                    if (mConversationNeedsUpdate) {
                        mTopPanelListener.onParticipantsChanged(mParticipantList);
                    }

                    mStateIndicator.setSelected(false);

                    mTopPanelListener.onPanelStateChanged(false);

                    if (animateChange) {
                        Animation panelAlphaAnimation = new AlphaAnimation(1.0f,
                                0.0f);
                        panelAlphaAnimation.setDuration(250);
                        panelAlphaAnimation.setFillAfter(true);
                        mAddRecipientContainer.startAnimation(panelAlphaAnimation);
                        mRecipientsListView.startAnimation(panelAlphaAnimation);

                        // The slide distance is how much taller the expanded pane is than the
                        // basic background. For example, a pane of 300 px over a background of 80
                        // px moves up by 220 px, so it ends hidden behind the basic panel.
                        int dy = mExpandedPanelPane.getHeight()
                                - mBasicTopPanelBg.getHeight();

                        Animation panelAnimation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.ABSOLUTE, dy * -1);
                        panelAnimation.setDuration(400);
                        // The 100 ms offset lets most of the 250 ms fade finish before the 400 ms
                        // slide starts, so the whole collapse takes 500 ms.
                        panelAnimation.setStartOffset(100);
                        panelAnimation
                                .setAnimationListener(new VisibilityChanger(mExpandedPanelPane,
                                        INVISIBLE));

                        mExpandedPanelPane.startAnimation(panelAnimation);
                    } else {
                        mBasicTopPanel.setVisibility(View.VISIBLE);
                        mBasicTopPanelBg.setVisibility(View.VISIBLE);
                        mExpandedPanelPane.setVisibility(View.INVISIBLE);
                    }
                    mPanelState = PANEL_STATE_COLLAPSED;
                } else if (mPanelState == PANEL_STATE_REMOVED
                        || mPanelState == PANEL_STATE_NONE) {
                    // Animate toppanel from nothing to show in a collapsed state. (i.e.
                    // bring it back).
                    // When recovering, we always come in collapsed mode => no need to handle
                    // expanded layout.
                    setVisibility(View.VISIBLE);

                    if (animateChange) {
                        Animation reappearAnim = AnimationUtils.loadAnimation(mContext,
                                R.anim.semc_conversation_top_panel_in);
                        reappearAnim.setFillAfter(true);
                        mBasicTopPanel.startAnimation(reappearAnim);
                        mBasicTopPanelBg.startAnimation(reappearAnim);
                    } else {
                        mBasicTopPanel.setVisibility(View.VISIBLE);
                        mBasicTopPanelBg.setVisibility(View.VISIBLE);
                        mExpandedPanelPane.setVisibility(View.INVISIBLE);
                    }
                    // A panel that came back from the removed state shows no arrow when it cannot
                    // be expanded.
                    if (!mIsExpandable) {
                        mStateIndicator.setVisibility(View.INVISIBLE);
                    }
                    mPanelState = PANEL_STATE_COLLAPSED;
                } else {
                    illegalState = true;
                    break;
                }

                break;

            case PANEL_STATE_EXPANDED:
                if (mPanelState != PANEL_STATE_COLLAPSED
                        && mPanelState != PANEL_STATE_NONE) {
                    illegalState = true;
                    break;
                }

                mStateIndicator.setSelected(true);

                // The button's visibility changes only when the edit mode differs from the current
                // one.
                boolean haveModeChanged = openInEditMode != mTopPanelInEditMode;
                if (haveModeChanged) {
                    mTopPanelInEditMode = openInEditMode;

                    if (openInEditMode) {
                        mAddRecipientButton.setVisibility(View.VISIBLE);
                    } else {
                        mAddRecipientButton.setVisibility(View.GONE);
                    }
                }

                if (animateChange) {
                    mExpandedPanelPane.setVisibility(View.VISIBLE);

                    int tempHeight;
                    // Changing edit mode changed the button's visibility, so the current height is
                    // out of date. The pane is measured again to get the height it will have once
                    // expanded.
                    if (haveModeChanged) {
                        measureExpandedPane();
                        tempHeight = mExpandedPanelPane.getMeasuredHeight();
                        mParticipantListAdapter.notifyDataSetChanged();
                    } else {
                        tempHeight = mExpandedPanelPane.getHeight();
                    }
                    // The pane starts this many pixels above its final place and slides down to
                    // rest below the basic panel.
                    int dy = tempHeight - mBasicTopPanelBg.getHeight();

                    TranslateAnimation panelAnimation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.ABSOLUTE, dy * -1, Animation.RELATIVE_TO_SELF,
                            0.0f);
                    panelAnimation.setDuration(400);
                    panelAnimation.setAnimationListener(new VisibilityChanger(
                            mExpandedPanelPane, View.VISIBLE));

                    // A start time of -1 makes the animation begin on its first drawn frame rather
                    // than at a fixed time.
                    panelAnimation.setStartTime(-1);
                    mExpandedPanelPane.startAnimation(panelAnimation);

                    Animation panelAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    // The fade starts 300 ms into the 400 ms slide, so the list and button appear
                    // only near the end of the slide.
                    panelAlphaAnimation.setStartOffset(300);
                    panelAlphaAnimation.setDuration(250);
                    mAddRecipientContainer.startAnimation(panelAlphaAnimation);
                    mRecipientsListView.startAnimation(panelAlphaAnimation);
                } else {
                    mBasicTopPanel.setVisibility(View.VISIBLE);
                    mBasicTopPanelBg.setVisibility(View.VISIBLE);
                    mExpandedPanelPane.setVisibility(View.VISIBLE);
                }

                mTopPanelListener.onPanelStateChanged(true);
                mPanelState = PANEL_STATE_EXPANDED;
                break;

            default:
                unhandledState = true;
                break;
        }

        if (illegalState || unhandledState) {
            if (illegalState) {
                Log.w(TAG, "setTopPanelState called with illegal state " + newPanelState + "!");
            } else {
                Log.w(TAG, "setTopPanelState called with unhandled state " + newPanelState + "!");
            }
        }
    }

    /**
     * Stores any value without checking the transition. REMOVED hides the whole panel and
     * COLLAPSED or EXPANDED shows it. Other values are stored but leave the visibility unchanged.
     */
    private void setPanelStateNoTitle(int newPanelState) {
        mPanelState = newPanelState;
        switch (newPanelState) {
            case PANEL_STATE_REMOVED:
                setVisibility(View.INVISIBLE);
                break;
            case PANEL_STATE_COLLAPSED:
            case PANEL_STATE_EXPANDED:
                setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Measures the pane no wider than its current width and no taller than the screen below its
     * top edge. For example, a screen of 800 px with the pane at y = 120 allows at most 680 px.
     */
    private void measureExpandedPane() {
        int maxWidth = mExpandedPanelPane.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth,
                View.MeasureSpec.AT_MOST);

        int[] location = new int[2];
        mExpandedPanelPane.getLocationOnScreen(location);

        int maxHeight = mContext.getResources().getDisplayMetrics().heightPixels - location[1];
        int heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight,
                View.MeasureSpec.AT_MOST);
        mExpandedPanelPane.measure(widthSpec, heightSpec);
    }

    /**
     * Adds the registered {@link Participant} to the proper list if not already added.
     * Update the top panel immediately.
     *
     * @param participants The {@link Participant} to be added to the proper list.
     */
    public void addParticipants(List<Participant> participants) {

        // Participants are added on both the lazy adapter list and on the
        // recipient's list of the expanded part of the top panel.
        boolean thisCallsForAnUpdate = false;
        // Uses contains, so participants already in the list, or repeated within the argument, are
        // added only once.
        for (Participant participant : participants) {
            if (!mParticipantList.contains(participant)) {
                mParticipantList.add(participant);
                thisCallsForAnUpdate = true;
            }
        }

        // An empty argument, or one with only known participants, causes no refresh and does not
        // mark the conversation for update.
        if (thisCallsForAnUpdate) {
            refreshParticipants();

            updateAddRecipientButton();

            mConversationNeedsUpdate = true;
        }
    }

    public void refreshParticipants() {
        // The adapter may not exist yet when this is called.
        if (mParticipantListAdapter != null) {
            mParticipantListAdapter.notifyDataSetChanged();
        }
        // Rebuilds the title, the picture and the click and key listeners for the new participant
        // count.
        setTitleTextAndPicture();
    }

    /**
     * Returns the live list that the adapter shows, not a copy.
     */
    public ArrayList<Participant> getParticipantList() {
        return mParticipantList;
    }

    public void setExpandable(boolean isExpandable) {
        mIsExpandable = isExpandable;
    }

    /**
     * Returns the height of the actual top panel, which is equal to the height of
     * mBasicTopPanelBg.
     * @return
     *      The top panel's height.
     */
    public int getVisibleHeight() {
        // Returns 0 whenever the background is GONE or INVISIBLE, as it is in the removed and
        // no-title states.
        if (mBasicTopPanelBg.getVisibility() == View.VISIBLE) {
            return mBasicTopPanelBg.getHeight();
        }
        return 0;
    }

    /**
     * Enables the user to expand the top panel if there is a valid conversation open. In other
     * words, nothing changes the status if there is no valid conversation anyway.
     *
     * @param conv the {@link Conversation} that can be opened in the top panel.
     */
    public void resetExpandability(Conversation conv) {
        if (conv.hasValidRecipients()) {
            setExpandable(true);
        } else {
            setExpandable(false);
        }
    }
}
