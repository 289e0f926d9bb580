package com.sonyericsson.conversations.ui.setting.template;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.velnenor.template.sms.TextTemplate;
import com.velnenor.template.sms.TextTemplateFactory;
import com.velnenor.template.sms.TextTemplateManager;

import java.util.List;

/**
 * AsyncTaskLoader which loads text templates.
 */
public class TextTemplateListLoader extends AsyncTaskLoader<List<TextTemplate>> {

    // Cache of the latest loaded templates:
    private List<TextTemplate> mTemplates;

    public TextTemplateListLoader(Context context) {
        super(context);
    }

    @Override
    public List<TextTemplate> loadInBackground() {
        Context context = getContext();
        TextTemplateManager factory = TextTemplateFactory.newInstance(context);
        List<TextTemplate> templatesList = factory.loadAllTexTemplate();
        return templatesList;
    }

    @Override
    public void deliverResult(List<TextTemplate> templates) {
        // A result arriving after reset isn't kept for delivery; release it.
        if (isReset() && templates != null) {
            onReleaseResources(templates);
        }
        // This holds the new list itself, not the previous cache, so the new result is released
        // right after delivery; that is harmless only while onReleaseResources does nothing.
        List<TextTemplate> oldTemplates = templates;
        mTemplates = templates;
        if (isStarted()) {
            super.deliverResult(templates);
        }
        if (oldTemplates != null) {
            onReleaseResources(oldTemplates);
        }
    }

    @Override
    protected void onStartLoading() {
        // Hand back the cached list at once, then reload if content changed or nothing is cached
        // yet.
        if (mTemplates != null) {
            deliverResult(mTemplates);
        }
        if (takeContentChanged() || mTemplates == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<TextTemplate> templates) {
        super.onCanceled(templates);
        onReleaseResources(templates);
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        super.onReset();
        onStopLoading();
        // At this point we can release the resources associated with 'mTemplates'
        if (mTemplates != null) {
            onReleaseResources(mTemplates);
            mTemplates = null;
        }
    }

    protected void onReleaseResources(List<TextTemplate> templates) {
        // don't need to release anything, GC should do the trick
    }

}
