/*
 * Groups Android helpers: reading a system property through reflection, running one shell command
 * and capturing its standard output, and registering the app's notification channel. The instance
 * methods are reached through a lazily created singleton, while the channel setup is static and
 * needs only a Context.
 */
package com.zalmeto.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class CommandUtil {

    private CommandUtil() {

    }

    public static final CommandUtil getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized by the JVM on the first getSingleInstance call, giving lazy,
     * thread-safe creation without locking.
     */
    private static class SingletonHolder {
        private final static CommandUtil INSTANCE = new CommandUtil();
    }

    /**
     * 获取系统属性的值
     */
    public String getProperty(String key) {
        String value = null;
        try {
            // SystemProperties is not public SDK API, so it is reached by reflection; get is
            // static, hence the null target on invoke.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object o = get.invoke(null, key);
            value = o != null ? (String) o : null;
        } catch (Throwable e) {
        }
        return value;
    }

    /*
     * 执行命令获取数据
     * @param: command-命令
     */
    public String exec(String command) {
        Process process = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // The command is fed to an interactive sh on stdin rather than passed as an argument,
            // so shell syntax such as pipes works.
            process = Runtime.getRuntime().exec("sh");
            bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
            bufferedInputStream = new BufferedInputStream(process.getInputStream());
            bufferedOutputStream.write(command.getBytes());
            bufferedOutputStream.write('\n');
            bufferedOutputStream.flush();
            // Closing stdin sends EOF, so sh exits after the one command. The output is read to its
            // end before waitFor, so a command that fills the pipe is not left blocked.
            bufferedOutputStream.close();
            // Only standard output is captured; standard error is never read.
            String result = getStrFromBufferInputStream(bufferedInputStream);
            process.waitFor();

            return result;

        } catch (Exception e) {
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * 方法描述：从输入流中获取String
     *
     * @param bufferedInputStream: bufferedInputStream
     * @return: 读取到的字符串
     */
    private static String getStrFromBufferInputStream(BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return "";
        }

        // Reads 512-byte chunks, decoding each with the platform default charset, until read
        // reports end of stream.
        byte[] buffer = new byte[512];
        StringBuilder result = new StringBuilder();

        try {
            int count = 0;
            //循环读取
            do {
                count = bufferedInputStream.read(buffer);
                if (count > 0) {
                    result.append(new String(buffer, 0, count));
                }
            } while (count > 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /*
     * 创建通知渠道
     * */
    public static void createNotificationChannels(Context context) {
        // NotificationChannel needs API level 26 or higher; creating a channel whose id already
        // exists does not reset the user's settings for it.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        //常规通知渠道
        NotificationChannel notificationChannel = new NotificationChannel(
                "service_reminder_category",
                "服务提醒",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        notificationChannel.setDescription("用于推送拍摄提醒和重要通知");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(android.graphics.Color.RED);
        notificationChannel.enableVibration(true);
        // If the service is unavailable the channel is built but never registered.
        if (notificationManager != null){
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
