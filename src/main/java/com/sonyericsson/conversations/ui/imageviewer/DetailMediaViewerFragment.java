/*
 * Shows a conversation's media attachments full screen in a swipeable pager, zooming in from the
 * tapped thumbnail's position and zooming back out to it before the activity finishes. The pager
 * first holds only the item built from the fragment arguments. When a conversation id is present,
 * the list comes from the host activity, either already loaded or later through loadFinished. The
 * selected page becomes the focused item: it fills the title, sender and date, and it is what
 * share and save act on. Share, save and grid are handed to the host through mCallback. Toolbar
 * and details fade with immersive system UI, and the system bar backgrounds are resized on
 * configuration and multi-window changes.
 */
package com.sonyericsson.conversations.ui.imageviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestManager;
import com.sonyericsson.conversations.ApiHolder;
import com.sonyericsson.conversations.R;
import com.sonyericsson.conversations.conversation.ConversationId;
import com.sonyericsson.conversations.model.MessageUtil;
import com.sonyericsson.conversations.model.MmsParticipantsInfo;
import com.sonyericsson.conversations.model.ModelCache;
import com.sonyericsson.conversations.model.Participant;
import com.sonyericsson.conversations.ui.ConversationContactBadge;
import com.sonyericsson.conversations.ui.util.SaveMessageContentListener;
import com.sonyericsson.conversations.ui.util.ToastUtil;
import com.sonyericsson.conversations.ui.util.ViewUtils;
import com.sonyericsson.conversations.util.ParticipantUtils;
import com.velnenor.conversations.debug.ErrorUtil;
import com.velnenor.forklift.HeavyTask;
import com.velnenor.forklift.OnComplete0;
import com.velnenor.jms.exception.ImPersistentStorageException;
import com.velnenor.jms.message.ImFileMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as page listener, toolbar menu listener, adapter listener and the activity's
 * data-load callback; onCreateView casts getActivity() to MediaViewerActivity, so it must be
 * hosted there.
 */
public final class DetailMediaViewerFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener,
        ViewPager.OnPageChangeListener,
        MediaViewerActivity.MediaViewerDataLoadEvents, MediaViewerAdapter.MediaViewerListener {
    private Uri mImageUri;
    private String mImageType;
    /**
     * Starts as the item built from the arguments; updateImageDetails replaces it only with items
     * that carry a message id.
     */
    private MediaViewerData mFocusedMediaViewerData;
    /**
     * Read with getLong, so 0 when absent; the grid action looks up participant names only when
     * this is -1.
     */
    private long mScheduledDraftId;
    private ViewPager mPager;
    private MediaViewerAdapter mPagerAdapter;
    private long mThreadId;
    /**
     * Null means no conversation context: no list is loaded, and details, grid and share stay
     * hidden.
     */
    private ConversationId mConversationId;

    private Toolbar mToolbar;
    private ConversationContactBadge mContactBadge;
    /**
     * Set only through newInstance, not from the arguments bundle; used to load contact badge
     * images.
     */
    private RequestManager mRequestManager;
    private TextView mContactName;
    private TextView mDateTimeDetails;
    // Views of layouts.
    private View mRootView;
    private View mToolbarContainer;
    private View mImageDetailsContainer;
    private View mNavigationBarBackground;
    private View mStatusBarBackground;
    /**
     * True after toggleUiVisibility has hidden the controls; showControlUi resets it.
     */
    private boolean mControlUiInvisible;
    /**
     * Thumbnail size in pixels; together with the display size it gives the zoom scale ratios.
     */
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    /**
     * Two-element on-screen x,y of the thumbnail that the zoom starts from and returns to;
     * replaced by the screen centre when not supplied and on every configuration change.
     */
    private int[] mThumbnailXY;
    // Callback interface for MediaViewerActivity.
    DetailMediaViewerEvents mCallback;

    /**
     * Actions delegated to the host activity.
     */
    interface DetailMediaViewerEvents {
        void handleGridViewClick(Bundle bundle);
        void saveMedia(Uri contentUri, String contentType, SaveMessageContentListener listener);
        void shareMedia(Uri contentUri);
    }

    /**
     * The bundle carries the keys read in onCreateView; the request manager is kept in a field
     * because it can't go in a bundle.
     */
    public static DetailMediaViewerFragment newInstance(Bundle arg, RequestManager requestManager) {
        DetailMediaViewerFragment f = new DetailMediaViewerFragment();
        f.setArguments(arg);
        f.mRequestManager = requestManager;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mImageUri = (Uri) args.getParcelable("IMG_URI");
        mScheduledDraftId = args.getLong("media_viewer_scheduled_draft_id");
        mImageType = args.getString("IMG_CONTENT_TYPE");
        mThumbnailXY = args.getIntArray("media_viewer_thumbnail_xy");
        // No thumbnail position was passed, so the zoom is centred on the screen.
        if (mThumbnailXY == null) {
            initThumbnailXY();
        }
        Resources res = getResources();
        // Either dimension falls back to the inbox preview size when it isn't in the arguments.
        mThumbnailWidth = args.getInt("media_viewer_thumbnail_width",
                res.getDimensionPixelSize(R.dimen.inbox_preview_size));
        mThumbnailHeight = args.getInt("media_viewer_thumbnail_height",
                res.getDimensionPixelSize(R.dimen.inbox_preview_size));
        mThreadId = args.getLong("thread_id");
        mConversationId = (ConversationId) args.getSerializable("conversation_id");

        View rootView = inflater.inflate(R.layout.media_viewer, container, false);

        // Background fades and system UI flags go to this inner view, not to the inflated root.
        mRootView = rootView.findViewById(R.id.media_viewer_rootview);
        // setup page view
        mPager = (ViewPager) rootView.findViewById(R.id.media_view_pager);
        // Page selection is what moves the focused item and refreshes the details.
        mPager.addOnPageChangeListener(this);

        // setup toolbar
        mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        mToolbar.setNavigationContentDescription(getResources()
                .getString(R.string.conversations_strings_accessibility_navigate_up_txt));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow runs the same exit zoom; the activity is finished by
                // mZoomOutListener when the zoom ends.
                onBackPressed();
            }
        });
        mToolbar.inflateMenu(R.menu.media_viewer_menu);
        mToolbar.setOnMenuItemClickListener(this);

        mToolbarContainer = rootView.findViewById(R.id.toolbar_container);
        mImageDetailsContainer = rootView.findViewById(R.id.image_details_container);

        // update size and margin of system or virtual navigation bars
        mStatusBarBackground = rootView.findViewById(R.id.status_bar_background);
        mNavigationBarBackground = rootView.findViewById(R.id.navigation_bar_background);

        mContactBadge = (ConversationContactBadge) rootView
                .findViewById(R.id.conversation_contact_badge);
        mContactName = (TextView) rootView.findViewById(R.id.contact_name);
        mDateTimeDetails = (TextView) rootView.findViewById(R.id.date_time_details);

        // animation when start MediaViewerActivity
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Starts scaled to the thumbnail-to-screen ratio, e.g. a 180x180 thumbnail on 1080x1920
        // gives scaleX 0.167 and scaleY 0.094, and grows to 1.
        animatePager(true, width, height, mThumbnailXY[0], mThumbnailXY[1], mThumbnailWidth, mThumbnailHeight);
        // Passing false fades the background from alpha 0 up to the configured alpha.
        animateBackground(false);

        // load image set depending on mConversationId
        mPagerAdapter = new MediaViewerAdapter(getActivity());
        mPager.setAdapter(mPagerAdapter);
        mPagerAdapter.mMediaViewerListener = this;

        // Message id null and timestamp 0, so updateImageDetails returns early for this item; the
        // details stay empty until a loaded list supplies message ids.
        MediaViewerData data = new MediaViewerData(mImageUri, mImageType, null, 0L, false, MessageUtil.getType(mImageUri) == 2);
        mFocusedMediaViewerData = data;
        // Clearing before adding makes the pager show exactly this one item until loadData
        // replaces the list.
        mPagerAdapter.mMediaViewerDataList.clear();
        if (mFocusedMediaViewerData != null) {
            mPagerAdapter.mMediaViewerDataList.add(mFocusedMediaViewerData);
        }
        mPagerAdapter.notifyDataSetChanged();
        ((MediaViewerActivity)getActivity()).mMediaViewerDataLoadEventCallback = this;
        if (mConversationId != null) {
            // The activity may already hold a loaded list; if mData is still null, loadData does
            // nothing and loadFinished fills the pager later.
            loadData(((MediaViewerActivity)getActivity()).mData);
        } else {
            ((RelativeLayout) rootView.findViewById(R.id.image_details_view)).setVisibility(View.INVISIBLE);
            mToolbar.getMenu().findItem(R.id.menu_grid).setVisible(false);
            mToolbar.getMenu().findItem(R.id.menu_share).setVisible(false);
        }

        // update status/navigation bars size and margin
        updateSystemBarsBackgroundHeight();

        // Show the control UI elements.
        showControlUi(0);

        return rootView;
    }

    /**
     * The grid entry is offered only when the pager holds at least two items.
     */
    private void setMenu() {
        if (mPagerAdapter.getCount() < 2) {
            mToolbar.getMenu().findItem(R.id.menu_grid).setVisible(false);
            return;
        }
        mToolbar.getMenu().findItem(R.id.menu_grid).setVisible(true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                mCallback.shareMedia(mFocusedMediaViewerData.mImageUri);
                return true;
            case R.id.menu_save:
                mCallback.saveMedia(mFocusedMediaViewerData.mImageUri,
                        mFocusedMediaViewerData.mContentType, mSaveMessageContentListener);
                return true;
            case R.id.menu_grid:
                Bundle args = new Bundle();
                args.putLong("thread_id", mThreadId);
                args.putSerializable("conversation_id", mConversationId);
                // For a draft id other than -1 the participant string is empty and the
                // conversation is not looked up.
                String participants = (mScheduledDraftId == -1) ?
                        ParticipantUtils.getParticipantNameForGridViewer(
                                ApiHolder.getApis().getConversationManager()
                                        .reuseOrCreateConversation(mConversationId)
                                        .getParticipants()) : "";
                args.putString("participant", participants);
                args.putLong("media_viewer_scheduled_draft_id", mScheduledDraftId);
                // Copies the list before reversing, so the grid gets the items in the opposite
                // order to the pager while the adapter's list is left as it is.
                ArrayList<MediaViewerData> images = new ArrayList<>(mPagerAdapter.mMediaViewerDataList);
                Collections.reverse(images);
                args.putParcelableArrayList("images", new ArrayList<>(images));
                mCallback.handleGridViewClick(args);
                return true;
        }
        // Any other id is reported through ErrorUtil, then passed to the default option handling.
        ErrorUtil.handleUnsupportedCase("Clicked on wrong media detail menu:" + item.getMenuInfo());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Screen centre in pixels, e.g. (540, 960) on a 1080x1920 display.
     */
    private void initThumbnailXY() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        mThumbnailXY = new int[2];
        mThumbnailXY[0] = width / 2;
        mThumbnailXY[1] = height / 2;
    }

    /**
     * Controls are hidden at once, without a fade, so only the image zooms out; mZoomOutListener
     * finishes the activity at the end.
     */
    public void onBackPressed() {
        mToolbarContainer.setVisibility(View.INVISIBLE);
        mImageDetailsContainer.setVisibility(View.INVISIBLE);
        // Uses the pager's current size rather than the display metrics as the full-size
        // reference.
        animatePager(false, mPager.getWidth(), mPager.getHeight(), mThumbnailXY[0], mThumbnailXY[1], mThumbnailWidth, mThumbnailHeight);
        animateBackground(true);
    }

    /**
     * Pivot is the thumbnail's top-right corner, e.g. a 180-wide thumbnail at (100, 400) gives
     * pivot (280, 400). Entering animates scale from the thumbnail ratios to 1 and alpha to 1 from
     * its current value; exiting runs from 1 to those ratios and alpha 0.
     */
    private void animatePager(boolean isEntering, int width, int height,
            int thumbnailPositionX, int thumbnailPositionY, int thumbnailWidth, int thumbnailHeight) {
        mPager.setPivotX(thumbnailPositionX + thumbnailWidth);
        mPager.setPivotY(thumbnailPositionY);
        float finalAlpha;
        float finalScaleX;
        float finalScaleY;
        if (isEntering) {
            mPager.setScaleX(thumbnailWidth / (float) width);
            mPager.setScaleY(thumbnailHeight / (float) height);
            finalAlpha = 1.0f;
            finalScaleX = 1.0f;
            finalScaleY = 1.0f;
        } else {
            mPager.setScaleX(1.0f);
            mPager.setScaleY(1.0f);
            finalAlpha = 0.0f;
            finalScaleX = thumbnailWidth / (float) width;
            finalScaleY = thumbnailHeight / (float) height;
        }
        mPager.animate()
              .alpha(finalAlpha)
              .scaleX(finalScaleX)
              .scaleY(finalScaleY)
              .setDuration(getResources().
                      getInteger(R.integer.media_viewer_animation_duration))
              .setListener(isEntering ? null : mZoomOutListener);
    }

    /**
     * A new ColorDrawable is made per call and re-set on mRootView each frame. true fades from the
     * configured alpha to 0 for the exit; false fades from 0 up to it for the entry.
     */
    private void animateBackground(boolean isEntering) {
        int backgroundColorAlpha = getResources().getInteger(R.integer.media_viewer_background_alpha);
        int fromAlpha = isEntering ? backgroundColorAlpha : 0;
        int toAlpha = isEntering ? 0 : backgroundColorAlpha;

        final ColorDrawable backgroundColor =
                new ColorDrawable(getActivity().getColor(R.color.media_viewer_background_color));
        ValueAnimator colorExit = ValueAnimator.ofObject(new IntEvaluator(), fromAlpha, toAlpha);
        colorExit.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int alpha = ((Integer) animator.getAnimatedValue());
                backgroundColor.setAlpha(alpha);
                mRootView.setBackground(backgroundColor);
            }
        });
        colorExit.setDuration(getResources().
                getInteger(R.integer.media_viewer_animation_duration));
        colorExit.start();
    }

    /**
     * The position must index the adapter list when that list is non-empty. Items without a
     * message id change nothing, so focus, title and details keep their previous values.
     */
    private void updateImageDetails(int position) {
        final MediaViewerAdapter adapter = mPagerAdapter;
        if (adapter == null) {
            return;
        }
        MediaViewerData tempData = null;
        if (adapter.mMediaViewerDataList != null && !adapter.mMediaViewerDataList.isEmpty()) {
            tempData = adapter.mMediaViewerDataList.get(position);
        }

        final MediaViewerData data = tempData;

        if (data == null || data.mMessageId == null) {
            return;
        }
        mFocusedMediaViewerData = data;
        int totalImageCount = mPagerAdapter.getCount();
        // With a single item the title is left unchanged. Position 2 of 5 passes (3, 5), or (5, 3)
        // in right-to-left layouts.
        if (totalImageCount > 1) {
            String title;
            if (!ViewUtils.isRTL(getActivity())) {
                title = getResources().getString(R.string.conversations_quick_gallery_title_txt,
                        (position + 1), totalImageCount);
            } else {
                title = getResources().getString(R.string.conversations_quick_gallery_title_txt,
                        totalImageCount, (position + 1));
            }
            mToolbar.setTitle(title);
        }

        // Sent items show the own-user badge and label; received ones look the sender up in a
        // background task.
        if (data.mIsSentMessage) {
            mContactBadge.showContact(mRequestManager, Participant.MYSELF_PARTICIPANT);
            mContactName.setText(getResources().getString(R.string.conversations_quick_gallery_me_contact_name));
        } else {
            // Views are touched only inside the OnComplete0 put in mOnCompleteImpl, never directly
            // in onBackground.
            new HeavyTask() {

                @Override
                public void onBackground() {
                    // IM file messages are looked up in IM storage by message id. A null result is
                    // turned into an exception that is reported through ErrorUtil and leaves
                    // mOnCompleteImpl unset, so the badge and name stay as before.
                    if (data.mIsJoynMessage) {
                        try {
                            ImFileMessage fileMessage =
                                    ApiHolder.getApis().getImMessageStorageApi().getFileMessage(data.mMessageId);
                            if (fileMessage == null) {
                                throw new ImPersistentStorageException("Joyn Message failed");
                            }
                            final Participant participant = new Participant(fileMessage.getContact().toString());
                            mOnCompleteImpl = new OnComplete0() {
                                @Override
                                public void onComplete() {
                                    if (participant != null) {
                                        mContactBadge.showContact(mRequestManager, participant);
                                        String contactName = participant.getPersonName();
                                        // Falls back to the raw address when the contact has no
                                        // person name.
                                        contactName = TextUtils.isEmpty(contactName) ? participant.getAddress() : contactName;
                                        mContactName.setText(contactName);
                                    }
                                }
                            };
                        } catch (ImPersistentStorageException e) {
                            ErrorUtil.handleTerminalCheckedException(
                                    "Failed to get joyn message from message id '"
                                            + data.mMessageId + "'", e);
                        }
                        // Keeps IM message ids from reaching the numeric MMS lookup below.
                        return;
                    }
                    // For MMS the id must be numeric; Long.parseLong throws NumberFormatException
                    // otherwise.
                    Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, Long.parseLong(data.mMessageId));
                    final MmsParticipantsInfo participantsInfo = ModelCache.getInstance().getParticipantInfo(
                            DetailMediaViewerFragment.this.getContext(), uri);
                    mOnCompleteImpl = new OnComplete0() {
                        @Override
                        public void onComplete() {
                            // A null sender leaves the badge and name untouched.
                            Participant from = participantsInfo.mFrom;
                            if (from != null) {
                                mContactBadge.showContact(mRequestManager, from);
                                String contactName = from.getPersonName();
                                contactName = TextUtils.isEmpty(contactName) ? from.getAddress() : contactName;
                                mContactName.setText(contactName);
                            }
                        }
                    };
                }
            }.start();
        }

        // The date is set at once for both branches, without waiting for the sender lookup, e.g.
        // "Mar, 05 2021"-style output from the millisecond timestamp.
        mDateTimeDetails.setText(DateFormat.format("MMM, dd yyyy", new Date(data.mMessageTimestamp)).toString());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateImageDetails(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void toggleUiVisibility() {
        // Hiding fades the controls to alpha 0 before making them INVISIBLE, and enters sticky
        // immersive mode with the status and navigation bars hidden.
        if(!mControlUiInvisible) {
            mControlUiInvisible = true;
            animateControlUi(0, View.INVISIBLE,
                    getResources().getInteger(R.integer.media_viewer_animation_duration));
            mRootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            showControlUi(getResources().getInteger(R.integer.media_viewer_animation_duration));
        }
    }

    /**
     * Null input leaves the pager as it is. The start page is found with indexOf, so it depends on
     * MediaViewerData equality. The jump is made without animation, then the grid menu and details
     * are refreshed.
     */
    private void loadData(List<MediaViewerData> data) {
        if (null == data) {
            return;
        }
        int startPosition = data.indexOf(mFocusedMediaViewerData);
        mPagerAdapter.setMediaViewerDataList(data);
        mPager.setCurrentItem(startPosition, false);
        setMenu();
        updateImageDetails(startPosition);
    }

    @Override
    public void loadReset() {
        // The adapter list is cleared through its setter while the activity reloads.
        mPagerAdapter.setMediaViewerDataList(null);
    }

    @Override
    public void loadFinished(List<MediaViewerData> data) {
        loadData(data);
    }

    /**
     * Show the control UI elements.
     */
    private void showControlUi(int animationDuration) {
        mControlUiInvisible = false;
        mRootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Fades Toolbar and Image details in.
        animateControlUi(1.0f, View.VISIBLE, animationDuration);
    }

    /**
     * Start an animation to change the transparancy (alpha) of the control UI components.
     * The views will be set to <code>visibility</code> when the animation has ended.
     *
     * @param alpha Final alpha value, set to 0 to make fully transparent.
     * @param visibility Visibility of the views when the animation has completed.
     * @param animationDuration Duration of the fade animation.
     */
    private void animateControlUi(float alpha, final int visibility, int animationDuration) {
        // VISIBLE is applied before the fade so the views can be seen fading in; for hiding, the
        // visibility is applied only in onAnimationEnd.
        if(visibility == View.VISIBLE) {
            mToolbarContainer.setVisibility(visibility);
            mImageDetailsContainer.setVisibility(visibility);
        }
        mToolbarContainer.animate()
                .alpha(alpha)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mToolbarContainer.setVisibility(visibility);
                    }
                }).start();
        mImageDetailsContainer.animate()
                .alpha(alpha)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mImageDetailsContainer.setVisibility(visibility);
                    }
                }).start();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Multi-window changes alter the bar geometry, so the backgrounds and margins are
        // recomputed.
        updateSystemBarsBackgroundHeight();
    }

    /**
     * Multi-window: nav background and end margins use no_size. Portrait: the nav background takes
     * the virtual nav bar height. Landscape: the nav background uses no_size and both containers
     * get an end margin equal to the nav bar height, clearing a side bar. setLayoutParams
     * re-applies each change so the views are laid out again.
     */
    private void updateSystemBarsBackgroundHeight() {
        updateStatusBarHeight();
        // The casts require both containers to sit in a FrameLayout.
        FrameLayout.LayoutParams imageDetailsLayoutParams = (FrameLayout.LayoutParams) mImageDetailsContainer.getLayoutParams();
        FrameLayout.LayoutParams toolbarLayoutParams = (FrameLayout.LayoutParams) mToolbarContainer.getLayoutParams();
        ViewGroup.LayoutParams mNavigationBarParams = mNavigationBarBackground.getLayoutParams();
        int virtualNavigationBarHeight = ViewUtils.getNavigationBarHeight(getActivity());
        if (getActivity().isInMultiWindowMode()) {
            mNavigationBarParams.height = (int) getResources().getDimension(R.dimen.no_size);
            imageDetailsLayoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.no_size));
            toolbarLayoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.no_size));
        } else if (ViewUtils.isPortraitMode()) {
            mNavigationBarParams.height = virtualNavigationBarHeight;
            imageDetailsLayoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.no_size));
            toolbarLayoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.no_size));
        } else {
            mNavigationBarParams.height = (int) getResources().getDimension(R.dimen.no_size);
            imageDetailsLayoutParams.setMarginEnd(virtualNavigationBarHeight);
            toolbarLayoutParams.setMarginEnd(virtualNavigationBarHeight);
        }
        mNavigationBarBackground.setLayoutParams(mNavigationBarParams);
        mImageDetailsContainer.setLayoutParams(imageDetailsLayoutParams);
        mToolbarContainer.setLayoutParams(toolbarLayoutParams);
    }

    /**
     * In multi-window with the view at least a status bar height from the screen top, e.g. y 900
     * against a 63 px bar, the background collapses to 0x0; otherwise it takes the status bar
     * height. The collapse uses LinearLayout params, so its parent must accept them.
     */
    final void updateStatusBarHeight() {
        int[] location = new int[2];
        mStatusBarBackground.getLocationOnScreen(location);
        final int y = location[1];
        if (getActivity().isInMultiWindowMode()
                && Math.abs(y) > 0
                && Math.abs(y) >= ViewUtils.getStatusBarHeight(getActivity())) {
            mStatusBarBackground.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        } else {
            ViewGroup.LayoutParams mStatusBarParams = mStatusBarBackground.getLayoutParams();
            mStatusBarParams.height = ViewUtils.getStatusBarHeight(getActivity());
            mStatusBarBackground.setLayoutParams(mStatusBarParams);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A later exit zoom then targets the centre of the new screen rather than the original
        // thumbnail position.
        initThumbnailXY();
        updateSystemBarsBackgroundHeight();
    }

    /**
     * Finishes with no window transition so the zoom-out stands as the exit animation; skipped
     * once the fragment is detached.
     */
    private final Animator.AnimatorListener mZoomOutListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (getActivity() != null) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
            }
        }
    };

    private final SaveMessageContentListener
            mSaveMessageContentListener = new SaveMessageContentListener() {
        @Override
        public void onMessageContentSaved(File contentFile) {
            // The media scanner broadcast makes the saved file visible to media providers.
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(contentFile)));
            // Files on non-removable storage get the internal-storage message; files on removable
            // storage get the general one.
            if (!Environment.isExternalStorageRemovable(contentFile)) {
                ToastUtil.showToast(getContext(), R.string.
                        conversations_strings_action_messagecontent_saved_internal_storage_txt,
                        Toast.LENGTH_LONG, 0);
            } else {
                ToastUtil.showToast(getContext(), R.string.
                        conversations_strings_action_messagecontent_saved_txt,
                        Toast.LENGTH_LONG, 0);
            }

        }

        @Override
        public void onMessageContentSaveException() {
            // Save failures are shown as a long toast at the top of the screen.
            ToastUtil.showLongToastAtTop(getContext(), R.string.
                    conversations_strings_action_messagecontent_save_error_txt);
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters the page listener and drops the host callback, so no page events or menu
        // actions reach a destroyed fragment.
        mPager.removeOnPageChangeListener(this);
        mCallback = null;
        super.onDestroy();
    }
}
