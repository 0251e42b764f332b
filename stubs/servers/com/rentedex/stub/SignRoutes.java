/*
 * The app server's signature licence agent (stand-in, see AppServer). The real path hands out the
 * signature library's licence; this stand-in holds no licence and always refuses: it reads the
 * request's "encdata" (srvSeal.EncUtil, the payload "serial;userName;millis;" in GBK) and answers
 * an error code with no record.
 */
package com.rentedex.stub;

import org.json.JSONObject;

import java.nio.charset.Charset;

import srvSeal.EncUtil;

public class SignRoutes implements AppServer.Routes {

    static final String DJ_AGENT = "/rentedex/rest/edocResource/djAgent";

    @Override
    public void install(AppServer server) {
        server.route(DJ_AGENT, request -> {
            if (!"POST".equals(request.method)) {
                return AppServer.Response.status(405, "POST only");
            }
            String[] fields;
            try {
                String encdata = new JSONObject(request.bodyText()).getString("encdata");
                fields = new String(new EncUtil().decData(encdata), Charset.forName("GBK")).split(";");
            } catch (Exception e) {
                return answer(400, "x-请求数据无法解密");
            }
            if (fields.length < 3 || fields[1].isEmpty()) {
                return answer(400, "x-请求数据不完整");
            }
            return answer(1, "x-服务器未配置签章授权");
        });
    }

    private static AppServer.Response answer(int code, String message) throws Exception {
        return AppServer.Response.json(new JSONObject().put("code", code).put("message", message)
                .put("data", "").toString());
    }
}
