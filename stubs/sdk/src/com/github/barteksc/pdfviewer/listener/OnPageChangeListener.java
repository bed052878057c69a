// Stand-in for the document viewer's page callback (not the real library).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

	void onPageChanged(int page, int pageCount);
}
