package com.support.libs.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * 执行shell命令，可选以root身份执行
 */
public class ShellUtils {

    /**
     * Keeps the command output by default.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(command, isRoot, true);
    }

    /**
     * @param isRoot          是否以su执行
     * @param isNeedResultMsg 是否读取命令的输出
     * @return 退出码result，出错时为-1
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        CommandResult commandResult = new CommandResult();
        // A null or empty command starts no process; result stays -1 and both messages stay null.
        if (command == null || command.length() == 0) {
            return commandResult;
        }
        Process process = null;
        DataOutputStream os = null;
        try {
            // The command goes in through the shell's stdin; the trailing exit ends the shell, so
            // the reads below reach end of stream.
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\n");
            os.writeBytes("exit\n");
            os.flush();
            StringBuilder successMsg = new StringBuilder();
            StringBuilder errorMsg = new StringBuilder();
            BufferedReader successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            // Streams are read to the end even when isNeedResultMsg is false; only the appending
            // is skipped.
            while ((line = successReader.readLine()) != null) {
                if (isNeedResultMsg) {
                    successMsg.append(line).append('\n');
                }
            }
            while ((line = errorReader.readLine()) != null) {
                if (isNeedResultMsg) {
                    errorMsg.append(line).append('\n');
                }
            }
            successReader.close();
            errorReader.close();
            // waitFor runs after both streams end, so result is the shell's exit code.
            commandResult.result = process.waitFor();
            commandResult.successMsg = successMsg.toString();
            commandResult.errorMsg = errorMsg.toString();
        } catch (Exception e) {
            // On any failure result stays -1, errorMsg holds the exception text and successMsg
            // stays null.
            commandResult.errorMsg = e.toString();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return commandResult;
    }

    public static class CommandResult {
        /* 退出码，0为成功 */
        public int result = -1;
        public String successMsg;
        public String errorMsg;
    }
}
