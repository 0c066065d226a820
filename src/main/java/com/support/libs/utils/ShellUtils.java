/*
 * Runs a shell command by starting sh, or su when root is asked, and writing the command and an
 * exit line to its standard input. It then reads the standard output on the calling thread and the
 * error output on a second thread, and waits for the exit code. The outcome comes back in a
 * CommandResult whose exit code stays -1 when the command is null or empty, or when any step
 * throws.
 */
package com.support.libs.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行shell命令，可选以root身份执行
 */
public class ShellUtils {

    /**
     * Defaults to keeping the command's output text in the result.
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(command, isRoot, true);
    }

    /**
     * @param isRoot          是否以su执行
     * @param isNeedResultMsg 是否读取命令的输出
     * @return 退出码result，出错时为-1
     */
    public static CommandResult execCommand(String command, boolean isRoot, final boolean isNeedResultMsg) {
        CommandResult commandResult = new CommandResult();
        // For a null or empty command no process is started, the exit code stays -1 and both
        // messages stay null.
        if (command == null || command.length() == 0) {
            return commandResult;
        }
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            os.write(command.getBytes());
            os.writeBytes("\n");
            // Without the trailing exit the shell would keep waiting for input, so the reads below
            // would never reach end of stream.
            os.writeBytes("exit\n");
            os.flush();
            StringBuilder successMsg = new StringBuilder();
            final StringBuilder errorMsg = new StringBuilder();
            BufferedReader successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // 错误输出在另一个线程读，命令写满错误输出的管道时不会卡住
            Thread errorThread = new Thread() {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = errorReader.readLine()) != null) {
                            if (isNeedResultMsg) {
                                errorMsg.append(line).append('\n');
                            }
                        }
                    } catch (IOException ignored) {
                    }
                }
            };
            errorThread.start();
            String line;
            // Both streams are drained even when messages are not wanted, so the child never
            // blocks on a full pipe; only the appending is skipped.
            while ((line = successReader.readLine()) != null) {
                if (isNeedResultMsg) {
                    successMsg.append(line).append('\n');
                }
            }
            // Joining first guarantees the error thread has finished appending before errorMsg is
            // read.
            errorThread.join();
            successReader.close();
            errorReader.close();
            commandResult.result = process.waitFor();
            commandResult.successMsg = successMsg.toString();
            commandResult.errorMsg = errorMsg.toString();
        } catch (Exception e) {
            // On failure the exit code stays -1, errorMsg holds the exception text and successMsg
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
                // The process is destroyed on every path, including after a normal exit.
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
