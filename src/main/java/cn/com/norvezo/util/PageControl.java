/*
 * Computes paging bounds. The three-argument constructor takes the current page, total rows and
 * rows per page, then derives the page count, the 1-based first and last row on the current page,
 * and an empty-result flag. The no-argument constructor sets one empty page without calculating.
 * Fields are public, and changing them later does not rerun the calculation.
 */
package cn.com.norvezo.util;

import java.io.Serializable;

/**
 * 页面化处理类 需要传递此信息的内容必须继承此类
 * 
 */

@SuppressWarnings("serial")
public class PageControl implements Serializable {
    /**
     * 从第几条记录开始
     */
    public int fromRow;

    /**
     * 到第几条记录
     */
    public int toRow;

    /**
     * 总页面数
     */
    public int totalPage;

    /**
     * 当前页码
     */
    public int currentPage;

    /**
     * 每页记录数
     */
    public int rowsPerPage;

    /**
     * 总记录数
     */
    public int totalRow;

    /**
     * 注释:没有记录时,用来标志，值为true,表示无记录;
     */
    public boolean flag = false;

    public String[] selected;

    public String doKey;

    public PageControl() {
        currentPage = 1;
        totalPage = 1;
        fromRow = 0;
        toRow = 0;
        totalRow = 0;
        flag = false;
    }

    /**
     * @param no
     *            当前页码
     * @param rowCount
     *            记录总数
     * @param pageRows
     *            每页记录数
     */
    public PageControl(int no, int rowCount, int pageRows) {
        this.currentPage = no; // 当前页码
        this.totalRow = rowCount; // 记录总数
        this.rowsPerPage = pageRows; // 每页记录数
        this.count();
    }

    // 页面化计算
    private void count() {
        // 分页总页数
        if ((totalRow != 0) && (totalRow % rowsPerPage == 0)) {
            totalPage = totalRow / rowsPerPage;
        } else {
            // For example, 25 rows at 10 per page leave a remainder, so 25/10 + 1 = 3 pages. Zero
            // rows also land here and give one page.
            totalPage = totalRow / rowsPerPage + 1;
        }

        // 每页记录开始行
        if (totalRow == 0) {
            flag = true;
            this.fromRow = 0;
        } else {
            // Rows are numbered from 1, so page 3 at 10 per page starts at (3-1)*10+1 = 21.
            this.fromRow = (currentPage - 1) * rowsPerPage + 1;
            flag = false;
        }

        // 每页记录结束行
        this.toRow = currentPage * rowsPerPage;
        // The last page is clipped to the total: page 3 would end at 30 but stops at 25. With no
        // rows, toRow becomes 0.
        if (toRow > totalRow) {
            this.toRow = totalRow;
        }
    }

    public boolean getFlag() {
        return flag;
    }

}
