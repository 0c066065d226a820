/*
 * Plain mutable record of one download piece's range, finished byte count and source URL.
 */
package com.valrara.chunyu.download.piece;

public class PieceInfo {

	public long threadId; // 对应线程ID
	public long startPos; // 分块时的起始位置
	public long endPos; // 分块时的结束位置
	public long completeSize; // 完成分块下载的数据长度
	public String url; // 文件下载路径

	/**
	 * Stores each argument unchecked in its matching field.
	 */
	public PieceInfo(long threadId, long start, long end, long completeSize,
					 String url) {
		this.threadId = threadId;
		this.startPos = start;
		this.endPos = end;
		this.completeSize = completeSize;
		this.url = url;
	}

	@Override
	public String toString() {
		return "PieceInfo [threadId=" + threadId + ", startPos=" + startPos
				+ ", endPos=" + endPos + ", completeSize=" + completeSize + "]";
	}

}
