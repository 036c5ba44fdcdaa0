/*
 * Dialog whose whole content is a layout looked up by name at run time rather than through a
 * generated resource constant; it adds no other behaviour.
 */
package com.torvibex.container.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvibex.container.util.ResourceUtils;

public class PenreaderDownloadDialog extends CommonDialogFragment {

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceUtils.getLayoutId("mpenreader_download"), container, false);
	}

}
