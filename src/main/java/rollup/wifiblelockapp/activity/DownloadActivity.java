/*
 * Dialog-style activity that offers to install a downloaded APK. onCreate stores the "file" extra
 * as the install path in RunStatus.versionInfo and builds the dialog from the path read back. The
 * dialog's checkbox saves the "delete package after install" preference through SpUtils. Cancel
 * finishes the activity, and confirm removes the DownloadTool observer and calls installApk, which
 * starts the system package installer.
 */
package rollup.wifiblelockapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import rollup.wifiblelockapp.config.RunStatus;
import rollup.wifiblelockapp.utils.DialogUtils;
import rollup.wifiblelockapp.utils.MyLog;
import rollup.wifiblelockapp.utils.SpUtils;
import rollup.wifiblelockapp.utils.updatedVersion.DownloadTool;
import rollup.wifiblelockapphjjd.R;

public class DownloadActivity extends BaseActivity{
    private static final String TAG = DownloadActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_status);

        // Marks this activity as dialog-style in the base activity.
        setIsDialogActivity(true);
        String file = getIntent().getStringExtra("file");
        RunStatus.versionInfo.setInstallationPath(file);
        dialogUpdate(new File(RunStatus.versionInfo.getInstallationPath()));
    }

    @Override
    protected void onDestroy() {
        if (dialogDownLod != null && dialogDownLod.isShowing()){
            dialogDownLod.dismiss();
        }

        super.onDestroy();
    }

    //显示安装提示框
    private void dialogUpdate(File file){
        // Dismisses any earlier dialog held in dialogDownLod before it is replaced.
        if (dialogDownLod != null && dialogDownLod.isShowing()){
            dialogDownLod.dismiss();
        }

        String message = getString(R.string.apply_downloaded);
        String ok = getString(R.string.apply_installation_complete);
        String title = getString(R.string.apply_installation_tips);
        String cancel = getString(com.tuya.sdk.log.R.string.cancel);
        String noTipsText = getString(R.string.apply_install_immediately);
        dialogDownLod = DialogUtils.get5ButtonErectDialog(
                DownloadActivity.this,
                title,
                message, //dialog展示message信息
                ok,
                cancel,
                noTipsText,
                new DialogUtils.DialogCheckBoxClickListener() {
            @Override
            public void onClick(boolean isChecked) {
                MyLog.i(TAG, "默认安装完成后删除安装包");
                // The checkbox value is saved as a preference; this class only writes it.
                SpUtils.setDeletingInstallationPackage(DownloadActivity.this, isChecked);
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                DownloadActivity.this.finish();
            }
        }, new DialogUtils.DialogButtonClickListener() {
            @Override
            public void onClick() {
                MyLog.i(TAG, "去安装apk 路径：" + file.getPath());
                // The download observer is removed before the installer is started.
                DownloadTool.removeObserver();
                installApk(file);
            }
        });

        //提示框显示
        if(dialogDownLod.isShowing()){
            dialogDownLod.dismiss();
        }
        dialogDownLod.show();
        // Not cancelable by back or outside taps, so the user must pick a button.
        dialogDownLod.setCancelable(false);
        dialogDownLod.setCanceledOnTouchOutside(false);
    }

    /**
     * 安装apk
     * 应用安装包不存在时直接返回
     */
    public void installApk(File file) {
        MyLog.e(TAG, "installApk --");
        // The application context is used, so every launch below sets FLAG_ACTIVITY_NEW_TASK,
        // which Android needs when starting an activity from a non-activity context.
        Context context = getApplicationContext();

        // If the package is gone, nothing is launched and the dialog is left as it is.
        if(!file.exists()){
            return;
        }
        MyLog.e(TAG, "installApk -----");

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 设置标记

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                MyLog.e(TAG, "8.0或以上 file = " + file.getName() + " 路径：" + file.getPath());
                // This authority must match a FileProvider declared in the app manifest; the
                // branch for 7.x builds it from the package name instead.
                Uri uri = FileProvider.getUriForFile(context, "rollup.wifiblelockapphjjd.provider", file);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(install);
            }else{
                MyLog.e(TAG, "8.0或以下 file = " + file.getName() + " 路径：" + file.getPath());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() +".provider",  file), "application/vnd.android.package-archive");//参数二：用于去匹配apk
                context.startActivity(intent);
            }
        } else {
            MyLog.e(TAG, "Build.VERSION_CODES.N file = " + file.getName() + " 路径：" + file.getPath());
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");//参数二：用于去匹配apk
            context.startActivity(intent);
        }
    }
}
