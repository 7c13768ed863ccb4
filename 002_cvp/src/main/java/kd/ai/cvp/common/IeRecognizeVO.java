/*
 * Carries one framed region of an information-extraction page between the front end and the
 * server. The request side sends the region image, and the reply puts the recognised text in data.
 */
package kd.ai.cvp.common;

/**
 * 信息提取页面框选区域的文字识别：前端请求（图片在 requestData）与回传结果（文字在 data）
 */
public class IeRecognizeVO {

	/** 前端框选区域id */
	private String shapeId;
	/** 所在页码 */
	private int pageNum;
	/** 框选区域图片 base64 */
	private String requestData;
	/** 识别出的文字 */
	private String data;

	/**
	 * Leaves every field unset: the strings are null and pageNum is 0.
	 */
	public IeRecognizeVO() {
	}

	/**
	 * This is the only way to set data, because the class has a getter for data but no setter.
	 */
	public IeRecognizeVO(String shapeId, int pageNum, String requestData, String data) {
		this.shapeId = shapeId;
		this.pageNum = pageNum;
		this.requestData = requestData;
		this.data = data;
	}

	public String getShapeId() {
		return shapeId;
	}

	public void setShapeId(String shapeId) {
		this.shapeId = shapeId;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public String getRequestData() {
		return requestData;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	public String getData() {
		return data;
	}
}
