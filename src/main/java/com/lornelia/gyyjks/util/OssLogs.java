/*
 * Watches logcat on a background thread for OSS SDK log lines and turns the noteworthy ones into
 * text reports. startMonitoring spawns a thread running monitorOssLogs, which clears logcat,
 * starts a tag-filtered logcat process and reads it line by line; stopMonitoring clears the shared
 * volatile flag and destroys that process so the blocking read returns. Lines carrying response or
 * request-id markers are forwarded at once, while lines matching failure keywords go through
 * processAndExtractInfo, whose regex helpers fill a key/value map that buildStructuredLog renders.
 * Reports are batched and handed to uploadErrorLogsToServer on a fresh thread once ten accumulate
 * or a severe keyword appears.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssLogs {
    /**
     * Set before the reader thread starts and cleared by stopMonitoring or by the reader's finally
     * block; volatile so the loop in monitorOssLogs sees a stop made from another thread.
     */
    private volatile boolean isMonitoring = false;
    private Activity mContext;
    private volatile Thread monitorThread;
    /**
     * Published by the reader thread so that stopMonitoring, running on another thread, can
     * destroy the process and unblock readLine.
     */
    private volatile Process logcat; // 正在读取的logcat进程

    public OssLogs(Activity context) {
        mContext = context;
    }

    // 启动监控，不在主线程
    public void startMonitoring() {
        // A call while the flag is set only logs a warning and returns, so repeated sequential
        // starts do not spawn extra reader threads.
        if (isMonitoring) {
            Log.w("OssLog", "OSS日志监控已经在运行");
            return;
        }

        // Set before the thread starts so the loop condition in monitorOssLogs is already true on
        // its first check.
        isMonitoring = true;

        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                monitorOssLogs();
            }
        });

        // 设置线程名称
        monitorThread.setName("OSSLogMonitor");
        monitorThread.start();

        Log.i("OssLog", "OSS日志监控已启动");
    }

    // 停止监控
    public void stopMonitoring() {
        // Clearing the flag first means that once readLine returns, the loop exits instead of
        // reading another line.
        isMonitoring = false;
        // Ending logcat ends the blocking read in monitorOssLogs.
        if (logcat != null) logcat.destroy();
        // An interrupt does not unblock a stream read; the destroy above does that. Nulling the
        // field makes the exiting reader's finally see it is no longer the registered thread, so
        // it leaves isMonitoring alone and cannot cancel a session started meanwhile.
        if (monitorThread != null && monitorThread.isAlive()) {
            monitorThread.interrupt();
            monitorThread = null;
            Log.i("OssLog", "OSS日志监控已停止");
        }
    }

    // 检查是否正在监控
    public boolean isMonitoring() {
        // Also turns false on its own when the reader's logcat output ends or reading fails,
        // through the finally block of monitorOssLogs.
        return isMonitoring;
    }


    /**
     * Runs on the monitor thread for a whole session and returns when the loop ends or an
     * exception is caught; failures are logged rather than thrown, so the thread simply exits.
     */
    private void monitorOssLogs() {
        BufferedReader reader = null;
        Process process = null;
        try {
            // 清空现有日志
            Runtime.getRuntime().exec("logcat -c");

            // 1. 捕获所有OSS相关日志（包括DEBUG、INFO、WARN、ERROR等级别）
            process = Runtime.getRuntime().exec(new String[]{
                    "logcat",
                    "-v", "threadtime",
                    // 匹配OSS-Android-SDK标签的所有日志（V=VERBOSE，最详细）
                    "-s",
                    "OSS-Android-SDK:V",  // OSS-Android-SDK的所有日志
                    "AliyunOSS:V",        // 阿里OSS SDK日志
                    "AndroidRuntime:E",   // 运行时错误
                    "System.err:E"        // 系统错误输出
            });
            // Stored in the field before the read loop so stopMonitoring can destroy it; the local
            // copy is what the finally block destroys.
            logcat = process;

            // readLine blocks until logcat prints a line, and the loop ends when monitoring is
            // stopped, that output ends or reading throws.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Pending reports; each entry is a wall-clock timestamp, " - ", then the structured
            // report or the raw line.
            List<String> currentErrorBuffer = new ArrayList<>();
            // One formatter per session, used only on this thread, since SimpleDateFormat is not
            // thread-safe.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            while (isMonitoring && (line = reader.readLine()) != null) {

                // 只捕获OSS相关日志
                if (!line.contains("OSS-Android-SDK") && !line.contains("AliyunOSS")) {
                    // Reached for lines allowed by the logcat filter, such as AndroidRuntime or
                    // System.err output, that name neither OSS tag.
                    continue;
                }
                // Lines with response code, content-md5 or x-oss-request-id are forwarded with an
                // "oss|info" prefix independently of the keyword path below, so one line can be
                // sent both ways.
                if(line.contains("response code:") || line.contains("content-md5") || line.contains("x-oss-request-id")) {
                    new fun().setLog(mContext, "oss|info"+line, 0);
                }

                // 只处理含有关键词的OSS日志
                if (isOssCriticalLog(line)) {
                    Log.d("OSS-KeyInfo", line);

                    // Falls back to the raw line when nothing is extracted or when parsing throws.
                    String detailedLog = processAndExtractInfo(line);
                    if (detailedLog != null) {
                        // Example: with nine entries buffered, a tenth flushes all ten; a line
                        // containing "AccessDenied" flushes at once even as the sole entry.
                        currentErrorBuffer.add(timeFormat.format(new Date()) + " - " + detailedLog);

                        // 当缓冲区达到10条日志时上传，或遇到严重错误立即上传
                        if (currentErrorBuffer.size() >= 10 || isSevereError(line)) {
                            // 上传在后台线程进行，传入副本以免被下面的clear清空
                            uploadErrorLogsToServer(new ArrayList<>(currentErrorBuffer));
                            currentErrorBuffer.clear();
                        }
                    }
                }
            }

            reader.close();
        } catch (Exception e) {
            Log.e("OssLog", "监控日志失败", e);
        } finally {
            // Destroying logcat also closes the stream the reader reads.
            if (process != null) process.destroy();
            // Only the thread still registered as monitorThread clears the flag, so a reader
            // retired by stopMonitoring cannot cancel a newer session, and a logcat that exits by
            // itself leaves isMonitoring false.
            if (monitorThread == Thread.currentThread()) isMonitoring = false;
        }
    }

    /**
     * 上传错误日志到服务器
     */
    private void uploadErrorLogsToServer(List<String> errorLogs) {
        // Null or empty lists return without starting a thread.
        if (errorLogs == null || errorLogs.isEmpty()) {
            return;
        }

        // The list is a copy owned by this thread, so the caller clearing its buffer afterwards
        // does not affect it; each call starts its own thread and nothing orders separate uploads.
        new Thread(() -> {
            try {
                // 组合日志信息
                StringBuilder logContent = new StringBuilder();
                logContent.append("========== OSS错误日志上传 ==========\n");
                for (int i = 0; i < errorLogs.size(); i++) {
                    // Entries are numbered from 1, so the third entry becomes "[3] " followed by
                    // its text and a newline.
                    logContent.append(String.format("[%d] %s\n", i + 1, errorLogs.get(i)));
                }
                logContent.append("========== 日志结束 ==========\n");

                // The whole block goes to fun.setLog in one call with the "oss|err3===" prefix; an
                // exception here is only logged and the batch is not retried.
                new fun().setLog(mContext, "oss|err3===" + logContent.toString(), 0);

            } catch (Exception e) {
                Log.e("OssLog", "上传错误日志异常", e);
            }
        }).start();

    }

    /**
     * Case-insensitive substring test: both line and keyword are lower-cased, so "TIMEOUT" matches
     * "Timeout". Broad words match many lines, e.g. any line containing "networkType" qualifies
     * through "Network".
     */
    private static boolean isOssCriticalLog(String line) {
        String[] criticalKeywords = {
                "Exception", "Error", "Failed", "Failure", "errorCode",
                "statusCode", "onFailure", "RequestId", "ClientException",
                "ServiceException", "Network", "Timeout", "Connection",
                "Socket", "AccessDenied", "Signature", "NoSuchBucket",
                "upload fail", "upload failed", "putObject fail"
        };

        String lowerLine = line.toLowerCase();
        for (String keyword : criticalKeywords) {
            if (lowerLine.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lower-cased substring matching as isOssCriticalLog over a narrower list; a hit forces
     * an immediate upload of the buffer, and "crash" inside any longer word also counts.
     */
    private static boolean isSevereError(String line) {
        String[] severeKeywords = {
                "NoSuchBucket", "AccessDenied", "InvalidAccessKeyId",
                "SignatureDoesNotMatch", "BucketAlreadyExists", "Fatal",
                "Crash", "OutOfMemory", "StackOverflow"
        };

        String lowerLine = line.toLowerCase();
        for (String keyword : severeKeywords) {
            if (lowerLine.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Six extractor helpers write into one map from the message part of the line; each writes its
     * own distinct keys, so their call order does not change the result. Any exception returns the
     * raw line instead.
     */
    private static String processAndExtractInfo(String rawLog) {
        try {
            // 提取日志正文（去掉标签部分）
            String logContent = extractLogMessage(rawLog);

            // 解析结构化信息
            Map<String, String> extractedInfo = new HashMap<>();

            // 提取错误码
            extractErrorCode(logContent, extractedInfo);

            // 提取状态码
            extractStatusCode(logContent, extractedInfo);

            // 提取请求ID
            extractRequestId(logContent, extractedInfo);

            // 提取存储桶和对象信息
            extractResourceInfo(logContent, extractedInfo);

            // 提取异常信息
            extractExceptionInfo(logContent, extractedInfo);

            // 提取网络信息
            extractNetworkInfo(logContent, extractedInfo);

            // 构建最终日志内容
            return buildStructuredLog(extractedInfo, rawLog);

        } catch (Exception e) {
            // The raw line is returned here too, so the caller always gets a non-null entry to
            // buffer.
            Log.e("OssLog", "处理日志失败: " + rawLog, e);
            return rawLog;  // 处理失败时返回原始日志
        }
    }

    /**
     * 提取日志正文部分
     */
    private static String extractLogMessage(String rawLog) {
        // The split string has no regex metacharacters, so it splits on the literal tag. In
        // threadtime format "... D OSS-Android-SDK: [upload] done" yields "[upload] done"; if the
        // tag recurs in the message only the text up to that second occurrence is kept, and
        // AliyunOSS lines are returned whole.
        String[] parts = rawLog.split("OSS-Android-SDK:");
        if (parts.length > 1) {
            return parts[1].trim();
        }
        return rawLog;
    }

    /**
     * 提取错误码
     */
    private static void extractErrorCode(String log, Map<String, String> result) {
        // First the explicit value, e.g. "errorCode=NoSuchKey" gives NoSuchKey; \w+ must start
        // right after the separator, so "errorCode: X" with a space yields no match.
        Matcher matcher = Pattern.compile("errorCode[=:](\\w+)", Pattern.CASE_INSENSITIVE).matcher(log);
        if (matcher.find()) {
            result.put("errorCode", matcher.group(1));
        }

        // 已知错误码优先
        String[] knownCodes = {
                "AccessDenied", "NoSuchBucket", "SignatureDoesNotMatch",
                "InvalidAccessKeyId", "RequestTimeout", "NetworkError"
        };

        // A known code anywhere in the text overrides the explicit value; the list is searched in
        // order, so a line with both AccessDenied and NoSuchBucket records AccessDenied.
        for (String code : knownCodes) {
            if (log.contains(code)) {
                result.put("errorCode", code);
                return;
            }
        }
    }

    /**
     * 提取HTTP状态码
     */
    private static void extractStatusCode(String log, Map<String, String> result) {
        // Exactly three digits must follow the separator directly, e.g. "statusCode=403" gives 403
        // while "statusCode: 403" gives nothing here.
        Pattern pattern = Pattern.compile("statusCode[=:](\\d{3})", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(log);
        if (matcher.find()) {
            result.put("statusCode", matcher.group(1));
        }

        // 备选模式：直接在日志中查找状态码
        pattern = Pattern.compile("\\b(403|404|500|503|504)\\b");
        // This fallback replaces any earlier value whenever a standalone 403, 404, 500, 503 or 504
        // appears anywhere in the text, even outside a status field.
        matcher = pattern.matcher(log);
        if (matcher.find()) {
            result.put("statusCode", matcher.group(1));
        }
    }

    /**
     * 提取请求ID
     */
    private static void extractRequestId(String log, Map<String, String> result) {
        // CASE_INSENSITIVE applies to the character class too, so "requestId=5f3a-01" is captured
        // with its lower-case hex.
        Matcher matcher = Pattern.compile("requestId[=:]([A-F0-9-]+)", Pattern.CASE_INSENSITIVE).matcher(log);
        if (matcher.find()) {
            result.put("requestId", matcher.group(1));
        }

        // Case-sensitive and tolerant of spaces around the separator, e.g. "RequestId : 5F3A-01"
        // gives 5F3A-01; when it matches it overrides the first result.
        matcher = Pattern.compile("RequestId\\s*[:=]\\s*([A-F0-9-]+)").matcher(log);
        if (matcher.find()) {
            result.put("requestId", matcher.group(1));
        }
    }

    /**
     * 提取存储桶和对象信息
     */
    private static void extractResourceInfo(String log, Map<String, String> result) {
        // 提取存储桶名称
        Pattern bucketPattern = Pattern.compile("bucket[=:](\\w+)", Pattern.CASE_INSENSITIVE);
        // The bucket value is the run of word characters after the separator, e.g. "bucket=photos"
        // gives photos.
        Matcher matcher = bucketPattern.matcher(log);
        if (matcher.find()) {
            result.put("bucket", matcher.group(1));
        }

        // 提取对象名称
        Pattern objectPattern = Pattern.compile("object[=:]([\\w\\-\\./]+)", Pattern.CASE_INSENSITIVE);
        // Object names may contain word characters, hyphens, dots and slashes, e.g.
        // "object=img/2/a.jpg" gives img/2/a.jpg.
        matcher = objectPattern.matcher(log);
        if (matcher.find()) {
            result.put("object", matcher.group(1));
        }

        // 如果日志中有明显的上传路径
        if (log.contains("putObject") || log.contains("upload")) {
            // For upload-related lines a URL overrides both: after the host, the first path
            // segment becomes the bucket and the rest the object, so a path "/photos/a/b.jpg"
            // gives bucket photos and object a/b.jpg; (.+) runs to the end of the line, so
            // trailing text stays in the object.
            Pattern urlPattern = Pattern.compile("https?://([^/]+)/([^/]+)/(.+)");
            matcher = urlPattern.matcher(log);
            if (matcher.find()) {
                result.put("bucket", matcher.group(2));
                result.put("object", matcher.group(3));
            }
        }
    }

    /**
     * 构建结构化日志
     */
    private static String buildStructuredLog(Map<String, String> info, String originalLog) {
        // An empty map means no extractor matched, and the raw line is returned without the device
        // header.
        if (info.isEmpty()) {
            return originalLog;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("=== OSS错误信息 ===\n");
        // Device, OS release and timestamp head every structured report; the fields that follow
        // come in HashMap iteration order, which is not fixed.
        sb.append("设备: ").append(Build.MODEL).append(" (").append(Build.BRAND).append(")\n");
        sb.append("系统: Android ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");

        for (Map.Entry<String, String> entry : info.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }

        // 添加精简的原始日志
        if (originalLog.length() > 500) {
            // A 620-character line keeps its first 500 characters followed by "...".
            sb.append("原始日志(截断): ").append(originalLog.substring(0, 500)).append("...\n");
        } else {
            sb.append("原始日志: ").append(originalLog).append("\n");
        }

        sb.append("===================\n");
        return sb.toString();
    }

    /**
     * 提取异常信息
     */
    private static void extractExceptionInfo(String log, Map<String, String> result) {
        // Runs only when the text contains Exception, Error or Throwable case-sensitively, unlike
        // the lower-cased critical filter, so a line with only lower-case "error" adds no
        // exception fields. Helper failures are logged, leaving keys already put.
        try {
            // 检测是否有异常
            if (log.contains("Exception") || log.contains("Error") || log.contains("Throwable")) {

                // 提取异常类型
                String exceptionType = extractExceptionType(log);
                if (exceptionType != null) {
                    result.put("exceptionType", exceptionType);
                }

                // 提取异常消息
                String exceptionMessage = extractExceptionMessage(log, exceptionType);
                if (exceptionMessage != null && !exceptionMessage.trim().isEmpty()) {
                    // Capped at 200 characters plus "...".
                    result.put("exceptionMessage", truncateString(exceptionMessage, 200));
                }

                // 提取堆栈信息
                Map<String, String> stackTraceInfo = extractStackTraceInfo(log);
                // Stack fields are merged whether or not a type or message was found, and
                // hasException is set whenever the keyword test passed.
                result.putAll(stackTraceInfo);

                // 标记有异常
                result.put("hasException", "true");
            }
        } catch (Exception e) {
            Log.e("OssLog", "提取异常信息失败: " + e.getMessage());
        }
    }

    /**
     * 提取异常类型
     */
    private static String extractExceptionType(String log) {
        // 常见OSS异常类型
        String[] ossExceptionTypes = {
                "ClientException", "ServiceException", "OSSException",
                "OSSClientException", "OSSServiceException"
        };

        // 常见的Java异常类型
        String[] javaExceptionTypes = {
                "NetworkException", "IOException", "SocketTimeoutException",
                "ConnectException", "UnknownHostException", "FileNotFoundException",
                "IllegalArgumentException"
        };

        // 检查OSS异常
        for (String type : ossExceptionTypes) {
            // OSS types are checked before Java ones and each list in order, so the first listed
            // substring wins: a line mentioning OSSClientException returns ClientException.
            if (log.contains(type)) {
                return type;
            }
        }

        // 检查Java异常
        for (String type : javaExceptionTypes) {
            if (log.contains(type)) {
                return type;
            }
        }

        // 通用异常模式匹配
        Pattern exceptionPattern = Pattern.compile("([A-Z][\\w$]*\\.)*[A-Z][\\w$]*(Exception|Error)");
        // Package segments must also start upper-case, so "java.lang.IllegalStateException"
        // matches only "IllegalStateException".
        Matcher matcher = exceptionPattern.matcher(log);
        if (matcher.find()) {
            return matcher.group();
        }

        // A null type sends extractExceptionMessage straight to extractCommonErrorMessage.
        return null;
    }

    /**
     * 提取异常消息
     */
    private static String extractExceptionMessage(String log, String exceptionType) {
        if (exceptionType != null) {
            // 查找异常类型后面的消息
            int index = log.indexOf(exceptionType);
            if (index != -1) {
                // Taken relative to the first occurrence of the type: "ClientException: [Network]:
                // timeout" leaves "[Network]: timeout" after stripping, and the colon rule below
                // returns "timeout".
                String afterType = log.substring(index + exceptionType.length());
                // 去掉开头的冒号或空格
                afterType = afterType.replaceFirst("^[:\\s]+", "");

                // 取第一个冒号之后的内容
                if (afterType.contains(":")) {
                    // Limit 2 keeps any later colons inside the returned message.
                    String[] parts = afterType.split(":", 2);
                    if (parts.length > 1) {
                        return parts[1].trim();
                    }
                }

                // 检查常见的消息格式
                if (afterType.startsWith("(") && afterType.contains(")")) {
                    // Reached only without a colon: "(timeout)" yields timeout, and "()" yields an
                    // empty string that the caller then skips.
                    int closeIndex = afterType.indexOf(")");
                    if (closeIndex > 0) {
                        return afterType.substring(1, closeIndex).trim();
                    }
                }

                // Otherwise the remaining text, capped at 150 characters plus "...".
                return truncateString(afterType, 150);
            }
        }

        // 如果没找到异常类型，尝试提取常见错误消息模式
        return extractCommonErrorMessage(log);
    }

    /**
     * 提取常见错误消息模式
     */
    private static String extractCommonErrorMessage(String log) {
        // 常见的错误消息模式
        Map<String, Pattern> messagePatterns = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so patterns are tried quoted, parenthesized,
        // after-colon, then error phrase, and the first acceptable capture wins.
        messagePatterns.put("quotedMessage",
                Pattern.compile("\"([^\"]+)\""));
        messagePatterns.put("parenthesizedMessage",
                Pattern.compile("\\(([^)]+)\\)"));
        messagePatterns.put("afterColon",
                Pattern.compile("[:]\\s*([^\\n\\r]+)"));
        messagePatterns.put("errorDescription",
                Pattern.compile("(failed to|unable to|cannot|could not|error)(.*?)(\\n|\\r|$)", Pattern.CASE_INSENSITIVE));

        for (Map.Entry<String, Pattern> entry : messagePatterns.entrySet()) {
            Matcher matcher = entry.getValue().matcher(log);
            if (matcher.find()) {
                String message = matcher.group(1).trim();
                // Captures of five characters or fewer are skipped and the next pattern is tried,
                // so a quoted "oops" is passed over while a later colon match may still be
                // returned.
                if (!message.isEmpty() && message.length() > 5) {
                    return message;
                }
            }
        }

        // Null when no pattern yields a capture longer than five characters.
        return null;
    }

    /**
     * 提取堆栈跟踪信息
     */
    private static Map<String, String> extractStackTraceInfo(String log) {
        Map<String, String> stackInfo = new HashMap<>();

        try {
            // 检查是否包含堆栈跟踪
            if (log.contains("at ") || log.contains("\tat ")) {
                String[] lines = log.split("\n");
                List<String> stackLines = new ArrayList<>();

                for (String line : lines) {
                    if (line.trim().startsWith("at ")) {
                        stackLines.add(line.trim());
                    }
                }

                if (!stackLines.isEmpty()) {
                    // 只取前3行最关键的堆栈信息
                    int maxLines = Math.min(3, stackLines.size());
                    StringBuilder keyStack = new StringBuilder();
                    for (int i = 0; i < maxLines; i++) {
                        keyStack.append(stackLines.get(i));
                        if (i < maxLines - 1) {
                            keyStack.append(" || ");
                        }
                    }

                    stackInfo.put("stackTrace", truncateString(keyStack.toString(), 300));

                    // 提取关键类和方法
                    extractKeyStackTraceInfo(stackLines, stackInfo);
                }
            }
        } catch (Exception e) {
            Log.e("OssLog", "提取堆栈信息失败", e);
        }

        return stackInfo;
    }

    /**
     * 提取关键堆栈信息
     */
    private static void extractKeyStackTraceInfo(List<String> stackLines, Map<String, String> result) {
        // 查找与OSS相关的堆栈
        String[] ossKeywords = {
                "com.alibaba.sdk.android.oss", "AliyunOSS", "OSSUpload",
                "OSSClient", "OSSAsyncTask", "PutObjectRequest", "MultipartUpload"
        };

        // break leaves only the keyword loop, so each later matching frame overwrites the value
        // and the last OSS-related frame found is kept.
        for (String line : stackLines) {
            for (String keyword : ossKeywords) {
                if (line.contains(keyword)) {
                    String classAndMethod = extractClassAndMethod(line);
                    if (classAndMethod != null) {
                        result.put("ossStackTrace", classAndMethod);
                        break;
                    }
                }
            }
        }

        // 查找网络相关的堆栈
        String[] networkKeywords = {
                "java.net", "okhttp3", "retrofit", "HttpURLConnection",
                "Socket", "Connect", "Timeout"
        };

        // Same last-match rule for network frames; "Connect" and "Socket" are case-sensitive
        // substrings.
        for (String line : stackLines) {
            for (String keyword : networkKeywords) {
                if (line.contains(keyword)) {
                    String classAndMethod = extractClassAndMethod(line);
                    if (classAndMethod != null) {
                        result.put("networkStackTrace", classAndMethod);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 提取类名和方法名
     */
    private static String extractClassAndMethod(String stackLine) {
        // 格式: at package.class.method(file:line)
        Pattern pattern = Pattern.compile("at\\s+([\\w$.]+)\\.([\\w$]+)\\([^)]+\\)");
        // Needs non-empty parentheses after the method: "at
        // com.x.OSSClient.putObject(OSSClient.java:42)" gives OSSClient.putObject, while a frame
        // ending in "()" returns null.
        Matcher matcher = pattern.matcher(stackLine);
        if (matcher.find()) {
            String className = matcher.group(1);
            String methodName = matcher.group(2);
            // 简化类名（只取最后一部分）
            if (className.contains(".")) {
                // Keeps the simple name after the last dot; nested classes keep their $ suffix,
                // e.g. OSSClient$1.
                className = className.substring(className.lastIndexOf('.') + 1);
            }
            return className + "." + methodName;
        }
        return null;
    }


    /**
     * 提取网络信息
     */
    private static void extractNetworkInfo(String log, Map<String, String> result) {
        // 常见的网络错误关键字
        String[] networkErrors = {
                "NetworkError", "NoNetwork", "NetworkUnavailable",
                "SocketTimeout", "ConnectTimeout", "ReadTimeout",
                "Connection refused", "Connection reset", "UnknownHost",
                "No route to host", "SSL", "TLS", "Certificate",
                "timeout", "timed out"
        };

        // 查找网络错误
        for (String error : networkErrors) {
            // The first listed match wins, so "SocketTimeout" is recorded ahead of the generic
            // "timeout"; the lower-cased comparison lets "ssl" match inside longer words as well.
            if (log.toLowerCase().contains(error.toLowerCase())) {
                result.put("networkIssue", error);
                break;
            }
        }

        // 提取超时时间信息
        Pattern timeoutPattern = Pattern.compile("(?:connect|read|write|socket)\\s*[=:]?\\s*(\\d+)",
                Pattern.CASE_INSENSITIVE);
        // Digits after connect, read, write or socket, with an optional "=" or ":", are labelled
        // ms without parsing any unit: "read: 30000" gives 30000ms, while "connectTimeout=15000"
        // gives nothing because letters follow "connect".
        Matcher timeoutMatcher = timeoutPattern.matcher(log);
        if (timeoutMatcher.find()) {
            result.put("networkTimeout", timeoutMatcher.group(1) + "ms");
        }

        // 检查是否包含网络连接相关的信息
        if (log.contains("failed to connect to") ||
                log.contains("unable to resolve host") ||
                log.contains("connection pool")) {
            // These phrases are matched case-sensitively, in the lower case shown.
            result.put("connectionProblem", "true");
        }

    }


    /**
     * 截断字符串
     * @param str 原始字符串
     * @param maxLength 最大长度
     * @return 截断后的字符串
     */
    private static String truncateString(String str, int maxLength) {
        // Null passes through; longer input becomes maxLength characters plus "...", e.g. 210
        // characters with maxLength 200 become 203.
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength) + "...";
    }

}
