package cn.nj.suberbtechoa.widget.camerascanner;

import android.content.Intent;

import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.shebei.EditSheBeiActivity;

/**
 * Scanner for camera codes, from the camera list's add button. It reads the code from a chosen
 * picture as the device scanner does. Started with the extra type "returnValue" it returns the
 * text under "search_key" with result code 301; otherwise it opens the add-camera form
 * (EditSheBeiActivity for a camera, in add mode), handing the serial read from the code as "num".
 * A camera code holds its fields separated by "#" or by line breaks, the serial second.
 */
public class CaptureActivity extends cn.nj.suberbtechoa.widget.shebeiscanner.CaptureActivity {

    @Override
    protected void onScanned(String text) {
        if ("returnValue".equals(type)) {
            returnResult(text);
            return;
        }
        String[] fields = text.indexOf("#") != -1 ? text.split("#") : text.split("\\r?\\n|\\r");
        String serial = fields.length > 1 ? fields[1].trim() : text.trim();
        Intent intent = new Intent(this, EditSheBeiActivity.class);
        intent.putExtra("isAdd", true);
        intent.putExtra("type", Dictionary.SHEBEI_SHEXIANGTOU);
        intent.putExtra("num", serial);
        startActivity(intent);
        finish();
    }
}
