/*
 * Implements a Cordova plugin whose single action, openOFD, opens an attachment from a JS array in
 * PMDianJuReaderActivity. execute turns each array element into a PMAttach and picks the one
 * flagged as current. It then asks for storage permissions and continues only when
 * ZwOFDOfficeUtils.installDianjuFont returns true. openDocument downloads that attachment, and
 * openOFDFile reads an auth code from local config and starts the reader with the whole list. All
 * results go back through the shared callbackContext field, including the save path that
 * onActivityResult reports later.
 */
package com.rentedex.cmp.plugins.file

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.widget.Toast

import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RationaleListener
import com.rentedex.cmp.R
import com.rentedex.cmp.cmpex.CMPToJsErrorEntityUtile
import com.rentedex.cmp.common.extentions.runOnUiThread
import com.rentedex.cmp.common.utils.GsonUtil
import com.rentedex.cmp.downloadManagement.ZwOFDOfficeUtils
import com.rentedex.cmp.downloadManagement.pm.activity.PMDianJuReaderActivity
import com.rentedex.cmp.downloadManagement.pm.model.PMAttach
import com.rentedex.cmp.downloadManagement.pm.utils.PMDownloadOpenListener
import com.rentedex.cmp.downloadManagement.pm.utils.PMFileDownloadUtils
import com.rentedex.cmp.m3_base.utils.LocalDataUtile

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 点聚阅读器
 */
class PMDianjuPlugin : CordovaPlugin() {

    /**
     * Replaced by each execute call, so a second call made before the reader returns redirects the
     * download, error and save results to the newer call.
     */
    private var callbackContext: CallbackContext? = null

    private val ACTION_OPEN_OFD = "openOFD"

    /**
     * Passed to startActivityForResult; onActivityResult ignores results carrying any other
     * request code.
     */
    val REQUEST_CODE: Int = 100

    /**
     * Executes the request.
     *
     * @param action   A string containing the name of the action that will be invoked.
     *                   该 action 所对应的方法名在这里面
     * @param args     在js层Args中传入的参数
     * @param callbackContext The callback id used when calling back into JavaScript.
     *                  回调JS函数
     * @return     Whether the action was valid.
     */
    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        this.callbackContext = callbackContext
        if (action == ACTION_OPEN_OFD) {
            // An absent or empty array is rejected with error 50002 and execute returns false.
            if (args != null && args.length() > 0) {
                var curOpenAttachJSON : JSONObject?= null
                var curOpenPMAttach : PMAttach?= null
                val pmAttachList : ArrayList<PMAttach> = ArrayList()
                for(i in 0 until args.length()){
                    // Each element must be a JSON object, or this cast throws ClassCastException.
                    val attachJSON = args.get(i) as JSONObject
                    val pmAttach = GsonUtil.fromJson<PMAttach>(attachJSON.toString(), PMAttach::class.java)
                    // The raw JSON stays on every attachment, so it travels into the list handed
                    // to the reader.
                    pmAttach.originJson = attachJSON.toString()
                    if(curOpenPMAttach != null){
                        //一般情况是当前打开附件为当前点击直接打开的附件，只是考虑到意外的情况
                        pmAttach.isCurOpen = false
                    }
                    // Only the first flagged element is chosen: with flags on the second and
                    // fourth items, the second opens and the fourth enters the list with isCurOpen
                    // false.
                    if(pmAttach.isCurOpen){
                        curOpenAttachJSON = attachJSON
                        curOpenPMAttach = pmAttach
                    }
                    pmAttachList.add(pmAttach)
                }
                // When no element is flagged, nothing opens, the page gets error 50002 and execute
                // returns false.
                if(curOpenPMAttach != null) {
                    // Code 118 is checked again in onSucceed, and the rationale listener resumes
                    // at once without showing anything.
                    AndPermission.with(cordova.activity).requestCode(118)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .rationale(object : RationaleListener {
                            override fun showRequestPermissionRationale(requestCode: Int, rationale: Rationale) {
                                rationale.resume()
                            }
                        })
                        .callback(object : PermissionListener {
                            override fun onSucceed(requestCode: Int, grantPermissions: List<String>) {
                                if(requestCode == 118){
                                    if (ZwOFDOfficeUtils.installDianjuFont(cordova.activity)){
                                        // curOpenAttachJSON is assigned together with
                                        // curOpenPMAttach, so the non-null assertion holds; if the
                                        // font step returns false, no callback is sent at all.
                                        openDocument(pmAttachList,curOpenAttachJSON!!,curOpenPMAttach)
                                    }
                                }
                            }

                            override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
                                callbackContext?.error(cordova.activity.getString(R.string.permission_message_permission_failed))
                            }
                        }).start()
                    // Returns before permissions are settled; the outcome reaches the page later
                    // through callbackContext.
                    return true
                }else{
                    callbackContext?.error(CMPToJsErrorEntityUtile.creatError(50002, "参数异常", "插件参数异常"))
                }
            } else {
                callbackContext?.error(CMPToJsErrorEntityUtile.creatError(50002, "参数异常", "插件参数异常"))
            }
        }
        return false
    }

    private fun openDocument(attachList: MutableList<PMAttach>,curOpenAttachJSON: JSONObject, curOpenPMAttach: PMAttach) {
        // Only the current attachment is downloaded; the other entries reach the reader without a
        // filename or filePath set here.
        PMFileDownloadUtils.downloadDocument(curOpenAttachJSON, cordova.activity, object : PMDownloadOpenListener {
            override fun onOpenFile(fileId: String, path: String?, fileName: String?) {
                openOFDFile(attachList,path, fileName,curOpenPMAttach)
            }

            // Both message overloads end the JS call with an error.
            override fun onMessage(msg: String) {
                callbackContext?.error(msg)
            }

            override fun onMessage(msg: JSONObject) {
                callbackContext?.error(msg)
            }
        })
    }

    private fun openOFDFile(attachList: MutableList<PMAttach>,path: String?, fileName: String?,pmAttach:PMAttach) {
        val jsonData = LocalDataUtile.getDataForKey("config_key_ofd", true, true)
        // Expects the shape {"data":{"djAuthCode":...}}; a missing "data" object or bad JSON is
        // caught and gives an empty code, and optString also yields empty for a missing key.
        val djAuthCode : String = if(!TextUtils.isEmpty(jsonData)){
            try {
                JSONObject(jsonData).getJSONObject("data").optString("djAuthCode")
            } catch (e: JSONException) {
                e.printStackTrace()
                ""
            }
        }else{
            ""
        }
        // With no auth code the reader is not started: a toast, and the page gets the error.
        if(TextUtils.isEmpty(djAuthCode)){
            // The Toast is posted to the UI thread because this method runs from the download
            // callback.
            runOnUiThread{
                Toast.makeText(cordova.activity, cordova.activity.getString(R.string.str_dj_no_code), Toast.LENGTH_LONG).show()
            }
            callbackContext?.error(cordova.activity.getString(R.string.str_dj_no_code))
        }else{
            val intent = Intent(cordova.activity, PMDianJuReaderActivity::class.java)
            pmAttach.filename = fileName
            pmAttach.filePath = path
            pmAttach.djAuthCode = djAuthCode
            // Every list entry, not only the opened one, gets the auth code, so each Parcelable in
            // the extra carries it.
            for(pmAttachItem in attachList){
                pmAttachItem.djAuthCode = djAuthCode
            }
            // Copied into an ArrayList because putParcelableArrayListExtra takes that type.
            intent.putParcelableArrayListExtra("attachList", ArrayList(attachList))
            // Passing this plugin routes the reader's result back to its onActivityResult.
            cordova?.startActivityForResult(this@PMDianjuPlugin,intent, REQUEST_CODE)
            // The call stays open, so the reader's save-as result (onActivityResult) reaches the page too.
            val opened = PluginResult(PluginResult.Status.OK, path)
            opened.keepCallback = true
            callbackContext?.sendPluginResult(opened)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // 200: result code returned by the reader activity
        if (requestCode == REQUEST_CODE && resultCode == PMDianJuReaderActivity.RESULT_CODE_SAVE) {
            // With a null intent both values are null, so nothing is sent.
            val isSuccess: Boolean? = intent?.getBooleanExtra("isSuccess", false)
            val savePath: String? = intent?.getStringExtra("savePath")
            // A failed save sends nothing, and the kept callback stays open.
            if (isSuccess == true) {
                callbackContext?.success(savePath)
            }
        }
    }
}
