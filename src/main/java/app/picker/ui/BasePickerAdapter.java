/*
 * Base list adapter that keeps the Android context and image loader for picker adapters, rejecting
 * a null loader before storing either.
 */
package app.picker.ui;

import android.content.Context;
import android.view.LayoutInflater;

import loader.ImageLoader;

import recycler.ListAdapter;

import support.Helpers;

public abstract class BasePickerAdapter extends ListAdapter {

    public final Context context;

    public final ImageLoader imageLoader;

    public BasePickerAdapter(Context context, ImageLoader imageLoader) {
        Helpers.checkParameterIsNotNull(imageLoader, "imageLoader");
        this.context = context;
        this.imageLoader = imageLoader;
        // Only checks that an inflater can be obtained for the context; the inflater is not kept.
        Helpers.checkExpressionValueIsNotNull(LayoutInflater.from(context), "from(context)");
    }
}
