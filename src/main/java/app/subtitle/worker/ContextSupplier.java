/*
 * A Kotlin Function0 whose result depends on kind. Kind 0 reads the cancelled field of a
 * SubtitleAsrEngine owner, kind 1 builds a package name plus .flutter.share_provider from a
 * ShareContext owner, and any other kind returns the owner itself. For kinds 0 and 1, an owner of
 * the wrong type makes the cast throw ClassCastException.
 */
package app.subtitle.worker;

import android.content.Context;

import app.share.ShareContext;
import app.util.StringUtils;

import com.pririnex.cwkj.subtitle.asr.SubtitleAsrEngine;

import kotlin.jvm.functions.Function0;

public final class ContextSupplier implements Function0 {
    public final int kind;

    public final Object owner;

    public ContextSupplier(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                SubtitleAsrEngine engine = (SubtitleAsrEngine) owner;
                // The field is read on each invoke, so callers see its current value, not one
                // taken at construction.
                return engine.cancelled;
            case 1: {
                ShareContext share = (ShareContext) owner;
                Context activity = share.activity;
                // prefer the activity, fall back to the plain context
                return StringUtils.concat((activity == null ? share.context : activity).getPackageName(),
                        ".flutter.share_provider");
            }
            default:
                return owner;
        }
    }
}
