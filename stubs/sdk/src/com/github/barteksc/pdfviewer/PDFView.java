// Stand-in for the document viewer view (not the real library). A plain View that renders no
// pages: fromUri(...)...load() keeps the uri and reports to the page listener, on the main looper,
// page 0 of 1 when the uri names an existing readable file and page 0 of 0 otherwise.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;

public class PDFView extends View {

	private Uri uri;
	private int pageCount;
	private int currentPage;

	public PDFView(Context context) {
		super(context);
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromUri(Uri uri) {
		return new Configurator(uri);
	}

	public class Configurator {

		private final Uri uri;
		private int defaultPage;
		private OnPageChangeListener onPageChangeListener;

		private Configurator(Uri uri) {
			this.uri = uri;
		}

		public Configurator defaultPage(int page) {
			this.defaultPage = page;
			return this;
		}

		public Configurator onPageChange(OnPageChangeListener listener) {
			this.onPageChangeListener = listener;
			return this;
		}

		public void load() {
			PDFView.this.uri = uri;
			String path = uri == null ? null : uri.getPath();
			File file = path == null ? null : new File(path);
			pageCount = file != null && file.isFile() && file.canRead() ? 1 : 0;
			currentPage = 0;
			final OnPageChangeListener listener = onPageChangeListener;
			if (listener != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onPageChanged(currentPage, pageCount);
					}
				});
			}
		}
	}
}
