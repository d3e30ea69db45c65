/*
 * Lays out a scrolling table of rows and percentage-width columns inside a pixel rectangle, and
 * asks a Drawer to paint each visible cell. render draws up to visibleRows rows starting at
 * firstRow, and makes currentRow currentRowScale tenths as tall as the others. ensureVisible moves
 * firstRow so that currentRow stays on screen.
 */
package unnamed;

public final class GridLayout {
    public int firstRow = 0;// 第一行
    public int visibleRows = 1;// 可观行
    public int currentRow = 0;// 当前行

    private int selectedRow = -1;// 选中行
    public int rowCount = 0;// 行数
    private int columnCount = 0;// 列数
    private int[] columnWidths = null;
    public int currentRowScale = 10;
    private int[] cells = null;
    private Drawer renderer = null;
    private int startX;
    private int startY;
    private int gridWidth;
    private int maxHeight;

    public GridLayout(int p1, int p2, int p3, Drawer renderer) {
        this.renderer = renderer;
        init(1, 1);
        setSelected(0);
    }

    public final void setSelected(int row) {
        this.selectedRow = row;
        this.firstRow = 0;
        this.currentRow = 0;
    }

    public final void init(int rows, int columns) {
        this.columnCount = columns;
        this.cells = new int[(rows * columns)];
        this.columnWidths = new int[this.columnCount];
        this.firstRow = 0;


        for (int i = 0; i < this.columnCount; i++) {
            // Integer division: with three columns each gets 33%, so 1% of the width stays unused.
            this.columnWidths[i] = 100 / this.columnCount;// 平均分配列宽
        }

        this.rowCount = rows;
        this.currentRowScale = 10;
    }

    public final void setGridBounds(int startX, int startY, int width, int height) {
        this.startX = startX;
        this.startY = startY;
        this.gridWidth = width;
        this.maxHeight = height;
    }

    public final void setColumnWidth(int column, int width) {
        // Widths are percentages of gridWidth from 1 to 100; a value out of that range is printed
        // and ignored.
        if (width <= 0 || width > 100) {
            System.out.println("Width is invalid");
            return;
        }
        this.columnWidths[column] = width;
    }


    public final void render() {
        // visibleRows must be at least 1, or this division throws ArithmeticException.
        int rowHeight = maxHeight / visibleRows;// 每行高度
        if (visibleRows > 1) {
            // Solves so the rows fill maxHeight exactly: with maxHeight 200, visibleRows 4 and
            // scale 20, rowHeight is 2000/50 = 40 and the current row is 80, for a total of
            // 3*40+80 = 200.
            rowHeight = (maxHeight * 10) / (((visibleRows - 1) * 10) + currentRowScale);
        }
        int selectedHeight = (rowHeight * currentRowScale) / 10;

        int rowY = startY;// 起始Y坐标
        for (int row = this.firstRow; row < this.rowCount && row < (this.visibleRows + this.firstRow); row++) {
            int colX = startX;// 起始X坐标
            for (int i = 0; i < this.columnCount; i++) {
                renderer.drawCell(colX, rowY, (columnWidths[i] * gridWidth) / 100, row == currentRow ? selectedHeight : rowHeight,row, i, currentRow == row, selectedRow);
                colX += (columnWidths[i] * gridWidth) / 100;
            }
            rowY += (row == currentRow ? selectedHeight : rowHeight);
        }
    }

    public void ensureVisible(){
        // Scrolls by the least amount: with visibleRows 3, firstRow 0 and currentRow 4, firstRow
        // becomes 2, which shows rows 2 to 4.
        if(currentRow>= firstRow+visibleRows){
            firstRow=currentRow-visibleRows+1;
        }
        if(currentRow<firstRow){
            firstRow=currentRow;
        }
    }

}
