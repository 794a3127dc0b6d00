/*
 * Decides whether the app is running inside a cloned or virtual container by OR-ing four probes
 * through judgeVirt, the only public entry point: the shape of the files directory path, the real
 * path the kernel reports for a file this app opens, the process memory map, and a ps listing
 * filtered by this app's uid. The probes share one list of marker substrings through
 * isInVirtualPkgs. countStr keeps its tally in the static num, so num must be reset to 0 before
 * each count. Every probe swallows its own exceptions and answers false.
 */
package com.zalmeto.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zalmeto.MainApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;

public class CheckVirtual {
    private static int num = 0;

    /**
     * 判断应用是否在虚拟环境中运行
     * @param context 应用上下文
     * @return true表示检测到虚拟环境，false表示未检测到
     */
    public static boolean judgeVirt(Context context) {
        FileLog.debugErrorLogMessage("judgeVirt start");
        boolean flag = false;
        try {
            // && binds tighter than ||, so the "mt7" model exclusion applies only to the path
            // probe and the ps probe. Evaluation short-circuits, so later probes (including the
            // file write and the shell command) run only while earlier ones return false.
            if (isNotValidPath() && !android.os.Build.MODEL.toLowerCase().contains("mt7")
                    || isDualAppEx(context.getDataDir().getAbsolutePath())
                    || checkProcSelfMaps()
                    || isRunInVirtual(context) && !android.os.Build.MODEL.toLowerCase().contains("mt7")) {
                // 满足任意一个条件，表示运行在虚拟环境中
                flag = true;
            }
            FileLog.debugErrorLogMessage("judgeVirt end  result:" + flag);
        } catch (Exception e) {
            FileLog.debugErrorLogMessage("judgeVirt ex:" + e.getMessage());
        }
        return flag;
    }

    /**
     * 判断 filedir 路径是否合法：
     * 不包含本应用包名，或路径中 / 的个数不少于 8 个，视为不合法
     */
    private static boolean isNotValidPath() {
        // A normal internal files path such as /data/user/0/<package>/files has 5 slashes, well
        // under the limit of 8 checked below.
        String filesDirPath = MainApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        FileLog.debugErrorLogMessage("filedir:" + filesDirPath);

        if (!filesDirPath.contains("/com.ningyun.truthcam.client")) {
            // 未包含则表示不合法
            return true;
        }
        // countStr accumulates into the static num and returns it, so without this reset a second
        // call would add to the previous total.
        num = 0;
        int count = countStr(filesDirPath, "/");
        // 路径层级过深视为不合法
        if (count >= 8) {
            return true;
        }
        return false;
    }

    /**
     * 判断 app 是否进行了双开分身操作，
     * 通过文件描述符获取 virt_check 文件在磁盘中的真实路径，
     * 真实文件名不一致，或其上级目录可读时，视为运行在分身或虚拟环境中
     */
    private static boolean isDualAppEx(String filesDir){
        // The file is opened in the directory passed in (judgeVirt passes the app data dir), so
        // the kernel's view of its path can be compared with the expected name.
        try {
            FileOutputStream fos = new FileOutputStream(filesDir+File.separator+"virt_check");
            FileDescriptor fd = fos.getFD();
            // FileDescriptor keeps its native int in a private field named descriptor; reflection
            // reads it so it can be looked up under /proc/self/fd.
            Field field = fd.getClass().getDeclaredField("descriptor");
            field.setAccessible(true);
            int index = (int) field.get(fd);
            String path = String.format("/proc/self/fd/%d",index);
            // Reading the /proc/self/fd/N link yields the path the kernel actually opened, which
            // differs from the requested path if file access was redirected.
            java.nio.file.Path link = Files.readSymbolicLink(Paths.get(path));

            String realPath = link.toString();
            FileLog.debugErrorLogMessage("isDualAppEx fd: "+index+" realPath: "+realPath);
            // Takes everything from the last separator on, e.g. "/data/x/virt_check" gives
            // "/virt_check"; any other name means the write was redirected to a different file.
            if(!realPath.substring(realPath.lastIndexOf(File.separator)).equals(File.separator+"virt_check")){
                return true;
            }
            // Turns <dir>/virt_check into <dir>/.., the parent of the app's data directory; being
            // able to read it is treated as running outside normal per-app isolation.
            String fatherDirPath = realPath.replace("virt_check","..");
            FileLog.debugErrorLogMessage("isDualAppEx fatherDirPath: "+fatherDirPath);
            File filesDirFather = new File(fatherDirPath);
            if(filesDirFather.canRead()){
                return true;
            }
        }catch (Exception e){
            FileLog.debugErrorLogMessage("isDualAppEx ex: "+e.getMessage());
        }
        // Also reached when the file cannot be created or the reflection or link read fails, so an
        // error counts as not detected.
        return false;
    }

    /**
     * 读取 Linux /proc/self/maps 文件，判断是否有虚拟机包名
     */
    private static boolean checkProcSelfMaps() {
        BufferedReader bufferedReader = null;
        try {
            // Each line of /proc/self/maps names a file mapped into this process, so a library
            // loaded by a container app shows up here.
            bufferedReader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (isInVirtualPkgs(line)) {
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * 通过 ps （Linux命令）获取进程信息，判断进程中是否存在虚拟机包名
     */
    private static boolean isRunInVirtual(Context context) {
        try {
            boolean isVM = false;
            // Yields a ps user column such as "u0_a382 ", so grep keeps only processes owned by
            // this app's uid.
            String uidStr = getUidStrFormat();
            // Any failure inside exec yields null, which the check below treats as no evidence.
            String result = exec("ps|grep "+ uidStr);
            FileLog.debugErrorLogMessage("isRunInVirtual filter:"+uidStr+" result:"+result);
            if (result != null && !result.isEmpty()) {
                String[] lines = result.split("\n");
                if(lines.length<=0){
                    return false;
                }
                int filterCount = 0;
                StringBuffer sb = new StringBuffer();
                for(int i=0;i< lines.length;i++){
                    String line = lines[i];
                    if (isInVirtualPkgs(line)) {
                        return true;
                    }
                    // 过滤掉本应用及系统进程
                    if (!line.contains(uidStr) || line.contains("com.ningyun.truthcam.client") || line.contains("com.android.") || line.contains("com.huawei.")) {
                        continue;
                    }
                    // ps 命令获取的进程信息具有一定格式，最后一个空格之后为进程名
                    // 32768     1     515212  22249 SyS_epoll_ 0000000000 S com.ningyun.truthcam.client
                    int index = line.lastIndexOf(" ");
                    // When there is no space (index -1) or it is the first character, the whole
                    // line is taken as the name.
                    String pkgName = line.substring(index<=0?0:index+1,line.length());
                    // 剔除空值及命令本身的进程
                    if (TextUtils.isEmpty(pkgName) || "ps".equals(pkgName) 
                            || "sh".equals(pkgName) || "grep".equals(pkgName)) {
                        continue;
                    }
                    // 若该包名的数据路径存在，计入可疑进程
                    File file = new File(String.format("/data/data/%s", pkgName, Locale.CHINA));
                    // A matching /data/data directory means the entry is an installed package
                    // sharing this app's uid, which is counted as evidence of a host container.
                    if(file.exists()){
                        FileLog.debugErrorLogMessage("isRunInVirtual exist path"+file.getAbsolutePath());
                        sb.append(file.getAbsolutePath());
                        sb.append("  ");
                        filterCount++;
                    }
                }

                // 进程中，存在文件路径真实存在的，即为运行在虚拟环境
                if(filterCount>0){
                    isVM = true;
                }
            }
            return isVM;
        } catch (Exception e) {
            FileLog.debugErrorLogMessage("isRunInVirtual ex" + e.getMessage());
        }
        return false;
    }

    private static String exec(String cmd) {
        try {
            long timeout = 5000L;
            // Gives the command 5000 ms; the output field of the result is returned, and any
            // exception becomes null.
            return ProcessUtils.execute(timeout, cmd).output;
        }catch (Exception ex){
        }
        return null;
    }

    private static String getUidStrFormat() {
        String result = exec("cat /proc/self/cgroup");
        if(result == null || result.length()==0){
            return null;
        }
        // lastIndexOf picks the final uid/pid entry in the cgroup text.
        int uidIndex = result.lastIndexOf("uid");
        int pidIndex = result.lastIndexOf("/pid");

        if(uidIndex<0){
            return null;
        }
        // With no "/pid" suffix the uid runs to the end of the output, which is why newlines are
        // stripped below.
        if(pidIndex<=0){
            pidIndex = result.length();
        }
        // cgroup 具有以下格式，截取 uid 和 pid 之间的数值为 uid
        // cpuacct,cpu:/uid_10382/pid_7551
        String uid = result.substring(uidIndex+3+1,pidIndex);
        try{
            String realUid = uid.replaceAll("\n","");
            if(!isNumber(realUid)){
                return null;
            }
            int n = Integer.valueOf(realUid);
            n-=10000;
            // Application uids start at 10000, so 10382 becomes "u0_a382 "; the trailing space
            // stops grep from also matching "u0_a3821".
            return String.format("u0_a%d ",n);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 判断是否是数字
     */
    private static boolean isNumber(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str .length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isInVirtualPkgs(String line){
        //虚拟机特征
        ArrayList<String> virtualPkgs = new ArrayList<>();
        virtualPkgs.add("com.svm.");
        virtualPkgs.add("com.mobilesec.");
        virtualPkgs.add("io.xudwoftencentmm");
        for (String virtualPkg:virtualPkgs) {
            if (line.contains(virtualPkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts occurrences by incrementing num once per match and recursing on the text after it:
     * "/a/b" raises num by 2. The result is the value of num, not the recursive return, so the
     * caller must zero num first.
     */
    private static int countStr(String str, String key) {
        // 待搜索的字符在给的字符串中不存在时
        if (str.contains(key) == false) {
            return 0;
        }
        // 如果存在，递归计数
        if (str.contains(key)) {
            num++;
            // 检索返回剩下的字符
            countStr(str.substring(str.indexOf(key) + key.length()), key);
            // 返回字符串中关键字（子串）出现的总次数
            return num;
        }
        return 0;
    }

}
