package com.sonyericsson.conversations.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.mms.MmsConfig;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.model.TextModel;
import com.sonyericsson.conversations.capabilites.ConversationCapabilitiesUtil;
import com.sonyericsson.conversations.conversation.Conversation;
import com.sonyericsson.conversations.ui.Composer;
import com.sonyericsson.conversations.ui.SmsCounterInfo;

import java.util.ListIterator;

/**
 * A utility class for composer
 */
public final class ComposerUtil {

    /**
     * Checks if the first slide has media attached.
     *
     * @param mms The MMS to inspect.
     * @return True if the first slide has media.
     * False if the first slide has no media.
     */
    private static boolean isFirstSlideMedia(SlideshowModel mms) {
        boolean isFirstSlideMedia = false;
        if (mms != null && !mms.isEmpty()) {
            SlideModel firstSlide = mms.get(0);
            isFirstSlideMedia = slideHasMedia(firstSlide);
        }
        return isFirstSlideMedia;
    }

    /**
     * @param slide The slide to inspect.
     * @return True if the slide holds image, video or audio content
     * False if the slide does not hold image, video or audio content.
     */
    private static boolean hasImageAudioOrVideo(SlideModel slide) {
        // Attachments are not counted here; slideHasMedia adds them.
        return slide.hasImage() || slide.hasVideo() || slide.hasAudio();
    }

    /**
     * @param conversation The conversation to investigate.
     * @return True if the conversation has multiple recipients
     * False if the conversation does not have multiple recipients.
     */
    private static boolean hasMultipleRecipients(Conversation conversation) {
        // going over the maximum number of recipients for SMS triggers MMS
        return conversation.getParticipants().size() > MmsConfig.getMmsTriggerRecipients();
    }

    /**
     * @param conversation The conversation to investigate.
     * @param mms The mms to inspect.
     * @param smsText The text to inspect.
     * @param subject The subject to inspect.
     * @return True if the conversation has email recipients and the item to send
     * holds content.
     * False if none of above applies.
     */
    private static boolean hasEmailRecipient(Conversation conversation, SlideshowModel mms,
                                             String smsText, String subject) {
        // An email recipient alone does not force MMS; there must also be content or, when
        // enabled, a subject.
        return conversation.hasEmailParticipants() && !isContentEmpty(mms, smsText, subject);
    }

    /**
     * @param smsText The sms text to inspect.
     * @return True if the sms text is too long for sms
     * False otherwise.
     */
    private static boolean exceedsSmsCapability(String smsText) {
        // Null or empty text never needs MMS for length.
        if (TextUtils.isEmpty(smsText)) {
            return false;
        }
        SmsCounterInfo info = SmsCounterInfo.fromText(smsText);
        return info.isTextTooLong();
    }

    /**
     * @param mms The mms to inspect.
     * @param smsText The text to inspect.
     * @return True if there is no text and no slide holds text or media.
     * False otherwise.
     */
    private static boolean isContentEmpty(SlideshowModel mms, String smsText) {
        if (!TextUtils.isEmpty(smsText)) {
            return false;
        }

        if (mms == null || mms.isEmpty()) {
            return true;
        }

        for (SlideModel slide : mms) {
            // A slide with an empty text part and no media counts as empty.
            if ((slide.hasText() && !TextUtils.isEmpty(slide.getText().getText()))
                    || slideHasMedia(slide)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param mms The mms
     * @param smsText The text
     * @param subject The subject
     * @return True if there is no content and, when MMS subjects are enabled, no subject
     * False otherwise.
     */
    public static boolean isContentEmpty(SlideshowModel mms, String smsText, String subject) {
        // The subject only counts as content when MMS subjects are enabled.
        if (MmsConfig.getMmsSubjectEnabled()) {
            return isContentEmpty(mms, smsText) && TextUtils.isEmpty(subject);
        } else {
            return isContentEmpty(mms, smsText);
        }
    }

    public static boolean hasMultipleSlides(SlideshowModel mms) {
        return mms != null && mms.size() > 1;
    }

    /**
     * @param subject The subject
     * @return True if MMS subjects are supported and there is a subject
     * False if the are no subjects or MMS subjects are not supported
     */
    public static boolean hasSubject(String subject) {
        return MmsConfig.getMmsSubjectEnabled() && !TextUtils.isEmpty(subject);
    }

    /**
     * @param conversation The conversation to check.
     * @return True if the group mms is enabled and we have multiple recipients
     * False if group mms is disabled or we don't have enough recipients.
     */
    public static boolean shouldUseGroupMms(Conversation conversation) {
       // Unlike hasMultipleRecipients, any second participant qualifies when group MMS is on.
       return MmsConfig.getGroupMmsEnabled() && conversation.getParticipants().size() > 1;
    }

    /**
     * Determines if the current conversation needs to be MMS.
     *
     * @param conversation The current conversation.
     * @param mms The MMS.
     * @param smsText The SMS text.
     * @param subject The MMS subject.
     * @return True if the current conversation needs to be MMS, False otherwise.
     */
    public static boolean determineIfNeedsMms(Conversation conversation,
                                              SlideshowModel mms, String smsText, String subject) {
        /*
         * The rules for determining if we are going to send a message as mms or not goes as
         * follows:
         *
         * - If group mms is enabled and there is more than one person recipient, send as mms.
         * - If the first slide contains media, send as mms.
         * - If there are several slides, send as mms.
         * - If there are more recipients than the mms trigger count, send as mms.
         * - If there are email recipients and there is content, send as mms.
         * - If there is a subject, send as mms.
         * - If there is sms capable text that exceeds the maximum allowed length, send as mms.
         */

        boolean needMms = shouldUseGroupMms(conversation);

        // Short-circuit chain: each check runs only while no earlier rule has required MMS, so
        // cheaper or broader checks go first.
        if (!needMms) {
            needMms = isFirstSlideMedia(mms);
        }

        if (!needMms) {
            needMms = hasMultipleSlides(mms);
        }

        if (!needMms) {
            needMms = hasMultipleRecipients(conversation);
        }

        if (!needMms) {
            needMms = hasEmailRecipient(conversation, mms, smsText, subject);
        }

        if (!needMms) {
            needMms = hasSubject(subject);
        }

        if (!needMms) {
            // Checked last because SmsCounterInfo has to process the whole text.
            needMms = exceedsSmsCapability(smsText);
        }

        return needMms;
    }

    /**
     * Handles the text model in slide show model
     *
     * @param context the context
     * @param mms The MMS
     * @param text The text
     */
    public static void addTextModel(Context context, SlideshowModel mms, String text) {
        SlideModel slide = getOrAddSlideForText(mms);
        TextModel textModel = slide.getText();
        String curText = textModel != null ? textModel.getText() : null;
        // Replaces the text only when it differs, so the same text keeps its existing model.
        if (text != null && !text.equals(curText)) {
            slide.removeText();
            textModel = new TextModel(context, "text/plain", "text_0.txt",
                        mms.getLayout().getTextRegion());
            textModel.setText(text);
            slide.add(textModel);
        } else if (textModel != null && text == null) {
            slide.removeText();
        }
    }

    public static SlideModel getOrAddSlideForText(SlideshowModel mms) {
        // Find a slide where we could put text.
        SlideModel slide;
        // Text always goes on the last slide, creating one only when the slideshow is empty.
        if (mms.isEmpty()) {
            slide = new SlideModel(mms);
            mms.add(slide);
        } else {
            slide = mms.get(mms.size() - 1);
        }
        return slide;
    }

    public static SlideModel getOrAddSlideForMedia(SlideshowModel mms) {
        // Find a slide where we could put media.
        SlideModel targetSlide = null;
        // Picks the first slide without media, so media fills earlier slides before adding new
        // ones.
        ListIterator<SlideModel> it = mms.listIterator();
        while (it.hasNext()) {
            SlideModel slide = it.next();
            if (!slideHasMedia(slide)) {
                targetSlide = slide;
                break;
            }
        }

        if (targetSlide == null) {
            // no non-full slide found out of existing slides; create a new slide.
            targetSlide = new SlideModel(mms);
            mms.add(targetSlide);
        }
        return targetSlide;
    }

    /**
     * Determine whether a media part is present in the specified slide.
     *
     * @param slide the slide
     * @return true if media part is present, false otherwise
     */
    public static boolean slideHasMedia(SlideModel slide) {
        // Null-safe, which isFirstSlideMedia and other callers depend on.
        return slide != null && (hasImageAudioOrVideo(slide) || slide.hasAttachment());
    }

    /**
     * Decides whether the subject menu item can be shown or not, dependent on
     * whether the composer holds alien content.
     *
     * @param composer The composer to check for modes
     * @return true if subject button can be shown, false if not
     */
    public static boolean canShowSubjectMenuItem(Composer composer) {
        return composer != null && MmsConfig.getMmsSubjectEnabled()
                && !composer.holdsAlienContent();
    }

    /**
     * @param composer The composer to check for modes
     * @return true if sms sending should be visible in menu, else false
     */
    public static boolean getSmsSendingVisibility(Composer composer){
        // The menu offers the other technology: SMS while composing IM. Both require fallback
        // capability.
        return composer.isComposingImMessage() && ConversationCapabilitiesUtil
                .isConversationAbleToUseFallBackTechnology(composer.getConversation().getId(),
                        composer.getConversation().getParticipants());
    }

    /**
     * @param composer The composer to check for modes
     * @return true if joyn sending should be visible in menu, else false
     */
    public static boolean getJoynSendingVisibility(Composer composer){
        return !composer.isComposingImMessage() && ConversationCapabilitiesUtil
                .isConversationAbleToUseFallBackTechnology(composer.getConversation().getId(),
                        composer.getConversation().getParticipants());
    }
}
