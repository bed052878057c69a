/*
 * Opens the PDF whose path arrives in the "filePath" intent extra and shows it in a PDFView. The
 * path is loaded as a file URI starting at pageNumber. onPageChanged keeps pageNumber current, so
 * a later display call without the jump flag reopens at the page last viewed.
 */
package cn.nj.suberbtechoa.my;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.BaseActivity;
import cn.nj.suberbtechoa.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;

public class UserManualActivity extends BaseActivity implements OnPageChangeListener {
    public static String SAMPLE_FILE = "";
    PDFView pdfView;
    Integer pageNumber = 1;
    TextView txt_tips;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_manual);
        // The static field is overwritten on every launch, so it always holds the path of the most
        // recently opened manual.
        SAMPLE_FILE = getIntent().getStringExtra("filePath");
        initView();
    }

    private void initView(){
        ImageView img_back = (ImageView) findViewById(R.id.imgBack);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_tips = (TextView)findViewById(R.id.txt_tips);
        pdfView = (PDFView) findViewById(R.id.pdfView);

        String pdfName = SAMPLE_FILE.substring(SAMPLE_FILE.lastIndexOf("/")+1,SAMPLE_FILE.lastIndexOf("."));
        display(SAMPLE_FILE, false);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Records the page the viewer reports, which display passes as the default page on its
        // next load.
        pageNumber  = page;
    }

    private void display(String assetFileName, boolean jumpToFirstPage) {
        // Only a true flag resets to page 1; initView passes false, so the first load uses the
        // initial value of 1.
        if(jumpToFirstPage){
            pageNumber = 1;
        }
        pdfView.fromUri(Uri.fromFile(new File(assetFileName)))
                .defaultPage(pageNumber)
                .onPageChange(this)
                .load();
    }
}
