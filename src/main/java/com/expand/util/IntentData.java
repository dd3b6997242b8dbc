package com.expand.util;

import android.content.Intent;

/**
 * A result handed from a dialog or an activity to the one that opened it.
 */
public class IntentData
{
    private Object mExtras;

    public IntentData()
    {
    }

    public IntentData(Object extras)
    {
        mExtras = extras;
    }

    @SuppressWarnings("unchecked")
    public <E> E getExtras()
    {
        return (E) mExtras;
    }

    public void setExtras(Object extras)
    {
        mExtras = extras;
    }

    /**
     * The extras that the intent carries, or null when it carries none.
     */
    public static IntentData getIntentData(Intent intent)
    {
        return intent.getExtras() == null ? null : new IntentData(intent.getExtras());
    }

    public static void removeIntentData(Intent intent)
    {
        intent.replaceExtras((android.os.Bundle) null);
    }
}
