/*
 * Saves and loads a LoginTokenModel in the "jsessionid" preferences by Java-serializing it and
 * storing the bytes as Base64 text under "tokenmodel".
 */
package cn.nj.suberbtechoa.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.nj.suberbtechoa.model.LoginTokenModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class LoginTokenSharepreference {
    /**
     * 保存LoginTokenModel 到 Preference文件
     */
    public static void saveToken(Context context,LoginTokenModel loginTokenModel) throws Exception {
        // The instanceof check rejects a model that is not Serializable with an Exception before
        // anything is written, since writeObject needs it.
        if (!(loginTokenModel instanceof Serializable)){
            throw  new Exception("User must implements Serializable");
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("jsessionid", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(loginTokenModel);

            // Base64 turns the serialized bytes into text, because SharedPreferences can only
            // store strings, not raw bytes.
            String temp = new String(android.util.Base64.encode(baos.toByteArray(), android.util.Base64.DEFAULT));
            //存数据
            editor.putString("tokenmodel",temp);
            editor.commit();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * 从Preference中加载Tokenmodel
     */
    public static LoginTokenModel getToken(Context context) {
        LoginTokenModel loginTokenModel = null;
        //取出数据
        SharedPreferences sharedPreferences = context.getSharedPreferences("jsessionid", context.MODE_PRIVATE);
        // An empty default is read when nothing has been saved yet.
        String temp = sharedPreferences.getString("tokenmodel","");

        ByteArrayInputStream bais = new ByteArrayInputStream(android.util.Base64.decode(temp.getBytes(), android.util.Base64.DEFAULT));

        // When nothing is stored or the bytes cannot be read as a LoginTokenModel, the IOException
        // or ClassNotFoundException is swallowed and null is returned, so callers must check for
        // null.
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            loginTokenModel = (LoginTokenModel) ois.readObject();
        } catch (IOException exception) {

        } catch (ClassNotFoundException e1) {

        }
        return loginTokenModel;
    }

}
