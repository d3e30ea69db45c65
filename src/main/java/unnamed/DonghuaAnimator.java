package unnamed;

/**
 * Overlay animation selected by state. Each call draws at most one uiBin image, centred on x,y.
 */
public final class DonghuaAnimator implements
    ElementFactory {
    private static GameCanvas gameCore;
    public int state;
    // 当前动画帧索引
    public int frameCounter;
    // 动画资源绑定对象
    public static BinResource donghuaBin;
    // 动画数据存储
    public static GroupCache donghuaStore;
    // 动画在屏幕上的 X, Y 坐标
    public int x, y;
    // 动画播放状态
    public boolean running;
    public DonghuaAnimator(GameCanvas gameCore) {
        state = -1;
        running = true;
        frameCounter = 0;
        // Static, so the most recently constructed animator's canvas is used by all instances.
        DonghuaAnimator.gameCore = gameCore;
        // The store is shared by all instances and built once.
        if (donghuaStore == null) {   
            donghuaStore = new GroupCache(this,
                "donghuadata", 66);
        }
     }
     /**
      * Does nothing once running is false. States 1, 2 and 4 slide down 10 per call and stop at
      * 73. States 3, 5 and 9 count calls before acting.
      */
     public final void advanceFrame() {
         int imageId = -1;
     if (running) {  
         switch (state) {
          case 8: 
             running = false;
             GameCanvas.requestScene(16);
             break;
          case 1: 
             imageId = 20;
             y += 10;
             if (y >= 73) {
                     y = 73;
             }
             frameCounter = 0;
             break;
          case 7: 
             imageId = 20;
             frameCounter = 0;
             // The image for this call is still drawn because drawing happens after the switch.
             running = false;
             gameCore.state.setState(27);
             break;
          case 2: 
             imageId = 21;
             y += 10;
             if (y >= 73) {
                     y = 73;
             }
             break;
          case 3: 
             imageId = 35;
             ++frameCounter;
             // After 10 calls, applies the stage effect, returns the game to state 1 and stops.
             if (frameCounter == 10) {
                 if (gameCore.state.stage == 12) {
                     gameCore.state.board.revealHidden();
                 }
                 if (gameCore.state.stage == 11
                     && gameCore.state.fallingBlock.level
                         % 4 == 0) {
                     ++gameCore.state.timeStep;
                 }
                 if (gameCore.state.stage == 13) {
                     gameCore.state.board.grid.initialize();
                     gameCore.state.board.revealHidden();
                 }
                 frameCounter = 0;
                 gameCore.state.setState(1);
                 running = false;
             }
             break;
          case 4: 
             imageId = 19;
             y += 10;
             if (y >= 73) {
                     y = 73;
             }
             break;
          case 5: 
             imageId = 113;
             ++frameCounter;
             // After 12 calls, switches to state 6, which holds the same image indefinitely.
             if (frameCounter == 12) {
                 frameCounter = 0;
                 state = 6;
             }
             break;
          case 6: 
             imageId = 113;
             break;
          case 9: 
             System.out.println("升级222222222221");
             imageId = 82;
             ++frameCounter;
             if (frameCounter >= 8) {
                 frameCounter = 0;
                 if (gameCore.state.stage == 12) {
                     ++gameCore.state.board.stage;
                     gameCore.state.board.revealHidden();
                 } else {
                     ++gameCore.state.timeStep;
                 }
                 gameCore.state.setState(1);
                 running = false;
                 if (gameCore.state.stage == 13) {
                     gameCore.state.board.grid.initialize();
                     gameCore.state.board.revealHidden();
                 }
             }
             break;
          case 10: 
             System.out.println("升级3333333333");
             imageId = 81;
             break;
         }  
         if (imageId != -1) {
             // getImage stores its result in uiBin.image, which is drawn next.
             Resources.uiBin
                     .getImage(imageId);
                 // Anchor 3 is HCENTER | VCENTER, so x,y is the image centre.
                 MainCanvas.graphics.drawImage(
                     Resources.uiBin.image, x,
                     y, 3);
         } 
         }
     }
     /**
      * Only type 3 is supported. The pack is built once with 42 buffered entries and 42 cache
      * slots. The stream is closed because everything needed is in memory. On failure, the field
      * stays null and creation is retried on the next call.
      */
     public final BinResource create(int type, int imageId) {
      switch (type) {
       case 3: 
          if (donghuaBin == null) {
                 try {
                     donghuaBin = new BinResource("donghua",42,42);
                     donghuaBin.closeStream();
                 } catch (Exception e) {
                     System.out.println(
                         new StringBuffer()
                             .append("create bin npc pic : ").append(imageId)
                             .toString());
                     e.printStackTrace();
                 } 
             }
             return donghuaBin;
         } 
         return null;
     }
}
