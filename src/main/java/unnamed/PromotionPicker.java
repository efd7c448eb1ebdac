/*
 * A modal chooser for the promotion piece. pickPromotionPiece shows the list and blocks the
 * calling thread in wait() on the picker. onCommandSelected records the choice in the static
 * selectedPiece and calls notifyAll. The caller then writes the code into the high part of
 * ChessBoard.selectedPiece, restores the field background and the previous scene, and returns the
 * code.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class PromotionPicker extends CustomList implements PartyTimeList {

    /**
     * Piece codes: rook 3, knight 6, bishop 5, queen 1. Being static, the value keeps the last
     * choice and starts as queen.
     */
    private static byte selectedPiece = 1;

    private PromotionPicker(String title) {
        super(title);
        this.setTopY(130);
        this.setWidth(-1);
        this.addTextItem(Strings.lookup("rook"), null);
        this.addTextItem(Strings.lookup("knight"), null);
        this.addTextItem(Strings.lookup("bishop"), null);
        this.addTextItem(Strings.lookup("queen"), null);
        this.setCommand(new Command(Strings.lookup("select"), Command.OK, 1), 2);
        Scene.setBackground(GameMain.instance.getBackground());
    }

    public final void onCommandSelected(Command command) {
        String itemText = this.getItemText(this.selected);
        byte piece;
        if(itemText.equals(Strings.lookup("bishop"))) {
            piece = 5;
            selectedPiece = piece;
        } else if(itemText.equals(Strings.lookup("knight"))) {
            piece = 6;
            selectedPiece = piece;
        } else if(itemText.equals(Strings.lookup("rook"))) {
            piece = 3;
            selectedPiece = piece;
        } else if(itemText.equals(Strings.lookup("queen"))) {
            piece = 1;
            selectedPiece = piece;
        }

        synchronized (this) {
            DebugLog.addMessage("notifyAll()");
            this.notifyAll();
		}
    }

	public static byte pickPromotionPiece() {
		DebugLog.addMessage("getTransformedPiece()...");
		// The calling thread stays blocked until a command arrives. An interrupted wait is ignored
		// and whatever selectedPiece holds is used.
		PromotionPicker picker = new PromotionPicker(Strings.lookup("select_piece"));
        Scene previousScene = GameMain.display.scene;
		GameCanvas2.show(picker);
        GameMain.display.repaint();

        try {
            synchronized (picker) {
	            DebugLog.addMessage("wait()");
	            picker.wait();
            }
        } catch (Exception e)
        {}

        ChessBoard.selectedPiece.setPair(selectedPiece, ChessBoard.selectedPiece.low);
		Scene.setBackground(GameMain.instance.resources.getImage("field"));
		GameCanvas2.show(previousScene);
        GameMain.instance.gameScreen.refresh();
		return selectedPiece;
	}
}
