package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.tt.j2me.helper.framework.RecordStoreHelper;
import com.tt.j2me.helper.framework.SoundManager;

/* Quick function map:
 *
 * Life cycle:
 *   public LevelScreen(SprinkleCanvas canvas);  -- constructor, stores canvas ref, loads the static images, and reads the unlocked level from the record store
 *   public void setState(byte state) / public byte getState();  -- screen state (1=LevelSelect, 2=Playing, 3=LevelEnd, 5=blank screen)
 *   public void unloadLevel();  -- frees level-specific resources (physics, images)
 *   public void releaseInput();  -- releases the drag/aim/button input state and resets the scene
 *
 * Loading & initialization:
 *   private void loadLevel(int level);  -- reads the .phy physics files, constructs the Simulation, wires body refs and places the stone
 *   private int loadUnlockedLevels();  -- reads the highest unlocked level from the record store
 *   private void createStone(int x, int y);  -- adds the stone body to the scene
 *
 * Input handling:
 *   public void onPointerPressed(int x, int y);  -- hit-tests level cells, the next button, the mouth, the top-right button, or starts aiming
 *   public void onPointerDragged(int x, int y);   -- moves the mouth and rope bodies up and down, or drags while aiming
 *   public void onKeyPressed(int keyCode);      -- soft keys: back/exit to the canvas's MAIN_MENU, pause to its PAUSE
 *
 * Rendering:
 *   public void paint(Graphics g);      -- dispatcher: routes to paintLevelSelect/paintLevelPlay/paintLevelEnd/paintConfirm based on state
 *   public void update();      -- per-frame game tick: bird timer, physics step, stone-flag contact for level clear, water meter drain
 */

public final class LevelScreen {

    private SprinkleCanvas canvas;   
    private Image levelSelectionImage;

      private Timer timer;
      private Image straightImage;      // drawn on the mouth while dragging
      private Image roundImage;          // drawn beside the mouth while aiming
      private Image mouthImage;          // sprite for the character mouth
      private Image stoneImage;          // sprite for the stone
      private Image destinationStoneImage; // drawn beside the flag
      private Image flagImage;
      private Image lostImage;
      private Image gameWonImage;
      private Image levelClearedImage;   
      private Image nextImage; // next level button
      private Image characterImage;     // character sprite sheet (4 frames)
      private Image birdsAnimImage;      // bird flight animation strip
      private Image buttonImage;         // top-right button sprite sheet (2 frames)
      private Image lockImage;            // padlock drawn over locked level cells

      private Sprite  characterSprite;   
      private Sprite  flagSprite;        
      private Sprite  buttonSprite;     

      private Sprite  birdsSprite;
	
	private    static   boolean gameLost= false;
    
    private   Image levelImage;
    public boolean stageActive = true;
    private boolean birdsTimerActive = false;
    private   int currentLevel = 9;   
       

      private Physics world;       //Stores a physical world..
      private Physics levelWorld; 
      private Simulation scene;          // the simulation
      private Actor[]    bodies;         // bodies in scene
      private Actor dragBody;        
      private   Actor ropeC; 
      private   Actor ropeA; 
      private   Actor ropeD; 

      private SpriteAnimator flagTask;
      private SpriteAnimator characterTask;
      private SpriteAnimator birdsTask;

      private boolean dragging = false;
      private boolean aiming = false;   // set by a press away from the mouth and the button

      private Actor anchor;          
      private Actor flagBody;         
      private   Actor stoneBody;
      
      private boolean levelLoaded = false;
      private boolean birdsEntering = true;

      private RecordStoreHelper store;   
      private static boolean  gameWon = false;
      private boolean levelCleared = false;
      private int unlockedLevels;    // highest level the player has reached (saved in the record store)
 private byte state = -1;
    public final byte getState() {
      return state;
    }
    
    private int lastX=0, lastY=0;
    
    private int stoneTimer = Simulation.STONE_TICKS;
  private int waterAmount = 0;
     private int drainTicks = 0;
    			private int frameCounter=0;
    private long currentTime;
    private long cycleTime;
    private long lastSecond ;
    private long elapsedSeconds;
    private boolean resetPending = true;
    private static int birdCycleSeconds = 0;
    private static int tickCount = 0;

    public LevelScreen(SprinkleCanvas canvas){
    this.canvas = canvas;

         // Loading the Images 
         levelSelectionImage = SprinkleCanvas.loadImage("gameplay/level_selection");
         lockImage = SprinkleCanvas.loadImage("gameplay/lock");
         lostImage = SprinkleCanvas.loadImage("lost");
         gameWonImage = SprinkleCanvas.loadImage("gamewon");
         levelClearedImage = SprinkleCanvas.loadImage("levelcleared");
         nextImage =  SprinkleCanvas.loadImage("next"); // button
      
         store = new RecordStoreHelper();
         unlockedLevels = loadUnlockedLevels();
    
    }

    private int loadUnlockedLevels() {
    // On an empty store, level 1 is the only unlocked level.
    int levels = 1; // default: at least level 1 is unlocked
    store.open("Sprinkle");
    if (store.hasRecords()) {
      // The stored level is text in record 1; a value that is not a number makes parseInt throw.
      String value = store.getRecord(1).trim();
      if (value  != null) {
          levels = Integer.parseInt(value);
        } else {
          levels = 1;
        }
    }
    store.close();
    return levels;
    }

  
    private void loadLevel(int level) {
    stoneBody = null;
    world = null; 
    world = new Physics();
    characterTask.setRunning(true);
    waterAmount = 160;
		// A level past the saved progress is not loaded and levelLoaded stays false, so the press
		// handler stays on the level select screen. The check uses currentLevel, which the caller
		// sets before calling.
		if (currentLevel <= loadUnlockedLevels())
		{
			world.copyFrom(Physics.read(new DataReader("/phy/sploosh.phy")));
			
			scene = null;
			scene = new Simulation(world);     //Create the physical simulation..
			scene.start();                                 //Start it...
			bodies = scene.getBodies();                    //Get the bodies...
			
			// These indices depend on the body order in sploosh.phy; changing that file's body
			// order breaks dragging and the rope limits.
			dragBody = bodies[4];
			anchor   = bodies[5];
			ropeC = bodies[1];
			ropeA = bodies[0];
			ropeD = bodies[2];

			scene.reset();                                 //Reset the scene...
			if (level > 0 && level <= 10) {
				levelImage = null;
				levelImage = SprinkleCanvas.loadImage("gameplay/level" + level); //load level images
				levelWorld = null;
				levelWorld = Physics.read(new DataReader("/phy/l" + level + ".phy")); // read .phy file
				// The level world replaces the base world in the scene, so the body references
				// taken above must be read before this call.
				scene.setWorld(levelWorld);
				// The first body of the level file is the flag target; the stone touching it
				// clears the level.
				flagBody = levelWorld.getActors()[0]; // first body of the level

			}
            // set stone position based on level
			switch (level) {
				case 1:
					createStone(SprinkleCanvas.screenWidth - 50, SprinkleCanvas.screenHeight / 6);
					break;
				case 2:
					createStone(SprinkleCanvas.screenWidth - 180, SprinkleCanvas.screenHeight / 3);
					break;
				case 3:
					createStone(SprinkleCanvas.screenWidth - 150, SprinkleCanvas.screenHeight / 3);
					break;
				case 4:
					createStone(SprinkleCanvas.screenWidth - 200, 10);
					break;
				case 5:
					createStone(SprinkleCanvas.screenWidth - 250, 10);
					break;
				case 6:
				case 7:
				case 8:
					createStone(SprinkleCanvas.screenWidth - 200, 10);
					break;
				case 9:
					createStone(SprinkleCanvas.screenWidth - 200, 50);
					break;
				case 10:
					createStone(SprinkleCanvas.screenWidth - 220, 50);
					break;

			}

			
			if(flagBody!= null){
				// The flag sits 20 pixels above the target body, and the character is placed
				// relative to the flag, so the flag must be positioned first.
				flagSprite.setPosition( flagBody.getOrigin().truncatedX(),  flagBody.getOrigin().truncatedY() - 20);
				characterSprite.setPosition(flagSprite.getX()-20, flagSprite.getY()+5);
				birdsSprite.setPosition(0, 0);
			}

			levelLoaded = true;
		}

		
		else{
			levelLoaded = false;
		}

	}

    public final void  paint(Graphics g) {
    
        switch(state) {
	        case 1: paintLevelSelect(g);         
		       break;     

	        case 2: paintLevelPlay(g);          
		            break;
         
     	    case 3:paintLevelEnd(g);          
		            break; 
		    
			case 5:paintConfirm(g);         
		         break;    
	   }

    }
    
    //stone is considered a single point
    private void createStone(int x, int y) {
        Vec2[] p = new Vec2[1];
        // A single vertex turns the polygon into a point, which matches the stone being handled as
        // a single point.
        p[0] = new Vec2(0, 40960);
        ConvexPolygon stoneShape = new ConvexPolygon(p);
        stoneShape.setMass(20);
        stoneShape.setElasticity(40);
        stoneBody = null;
        stoneBody = new Actor(x, y, stoneShape, true);
        stoneBody.disableRotation(false);
        scene.addBody(stoneBody);
    }
    

    
    //Key pressing for the level screen only
    public final void onKeyPressed(int keyCode){
      switch (state) {

	case 1:
		if(keyCode == -7) {
		    unloadLevel();	
		    // Setting state to -1 makes paint draw nothing until a new state is set.
		    state = -1;
		    canvas.setState(iConstants.MAIN_MENU);

		}
		break;
	case 3:
		if(keyCode == -7){
			unloadLevel();	
			canvas.setState(iConstants.MAIN_MENU);
			SoundManager.active = false;
		}
		break;
	case 2:
		if(keyCode == -6){
			SoundManager.getInstance().stopSound();
			stageActive = false;
			canvas.setState(iConstants.PAUSE);
			SoundManager.getInstance().playBackgroundMusic();
			SoundManager.active = false;
		}
		canvas.requestRepaint();
		break;
	
		
	
      }
      canvas.requestRepaint();
    }


	public final void onPointerPressed(int x, int y) {

        int selectedLevel = 0;

        if (state == 1) {  
            // The cells are 50 pixels tall in rows at y 40, 90 and 140; the third row holds only
            // the two middle cells, for levels 9 and 10, which matches the layout drawn in
            // paintLevelSelect.
            if (( ((x > 15) && (x < 80))) && ((y > 40) && (y < 90)) ) {
                selectedLevel = 1;
            } else if (( ((x > 80) && (x < 155))) && ((y > 40) && (y < 90)) ) {
                selectedLevel = 2;
            } else if (( ((x > 155) && (x < 230))) && ((y > 40) && (y < 90)) ) {
                selectedLevel = 3;
            } else if (( ((x > 230) && (x < 305))) && ((y > 40) && (y < 90)) ) {
                selectedLevel = 4;
            } else if (( ((x > 15) && (x < 80))) && ((y > 90) && (y < 140)) ) {
                selectedLevel = 5;
            } else if (( ((x > 80) && (x < 155))) && ((y > 90) && (y < 140)) ) {
                selectedLevel = 6;
            } else if (( ((x > 155) && (x < 230))) && ((y > 90) && (y < 140)) ) {
                selectedLevel = 7;
            } else if (( ((x > 230) && (x < 305))) && ((y > 90) && (y < 140)) ) {
                selectedLevel = 8;
            } else if (( ((x > 80) && (x < 155))) && ((y > 140) && (y < 190)) ) {
                selectedLevel = 9;
            } else if (( ((x > 155) && (x < 230))) && ((y > 140) && (y < 190)) ) {
                selectedLevel = 10;
            }

            if (selectedLevel != 0) {
                currentLevel = selectedLevel;   
                // Each level start creates a new Timer and new animator tasks; the timer of an
                // earlier try is cancelled here, and the level's own in unloadLevel.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();  
				straightImage = SprinkleCanvas.loadImage("gameplay/straight");
				roundImage = SprinkleCanvas.loadImage("gameplay/round");
				mouthImage = SprinkleCanvas.loadImage("gameplay/mouth");
				SprinkleCanvas.loadImage("gameplay/fire");
				stoneImage = SprinkleCanvas.loadImage("gameplay/stone");            //Stone image
				flagImage = SprinkleCanvas.loadImage("gameplay/flag");            // flag image
				destinationStoneImage = SprinkleCanvas.loadImage("gameplay/dest_stone");
				buttonImage = SprinkleCanvas.loadImage("gameplay/button");
                characterImage = SprinkleCanvas.loadImage("gameplay/character");            //character

				// The character sheet is cut into 4 frames of equal width, the birds into 4, the
				// flag into 3 and the button into 2; the image widths must divide evenly.
				characterSprite = new Sprite( characterImage, characterImage.getWidth() / 4, characterImage.getHeight() ); 
				characterTask = new SpriteAnimator(characterSprite, true);
				 
				// The animation periods are 200 ms for the character, 150 ms for the birds and 100
				// ms for the flag.
				timer.scheduleAtFixedRate( characterTask, 0, 200);

				birdsAnimImage = SprinkleCanvas.loadImage("gameplay/birds_anim");
				birdsSprite = new Sprite(birdsAnimImage, birdsAnimImage.getWidth() / 4, birdsAnimImage.getHeight() ); 
				birdsTask = new SpriteAnimator(birdsSprite, true);
				timer.scheduleAtFixedRate(birdsTask, 0, 150);
				birdsTask.setRunning(true);

				flagSprite = new Sprite(flagImage, flagImage.getWidth() / 3, flagImage.getHeight()); 
				flagTask = new SpriteAnimator(flagSprite, true);
				timer.scheduleAtFixedRate(flagTask, 0, 100);
				flagTask.setRunning(true);

				buttonSprite = new Sprite(buttonImage, buttonImage.getWidth() / 2, buttonImage.getHeight()); 
				buttonSprite.setPosition(SprinkleCanvas.screenWidth - buttonSprite.getWidth() + 10, -10);
                // loadLevel positions flagSprite, characterSprite and birdsSprite, so those
                // sprites must be created before it is called.
                loadLevel(selectedLevel);
                if (levelLoaded) {
                    state = 2;
                    SoundManager.getInstance().stopSound();
                    SoundManager.getInstance().playSound(2);
                }
            }
        } else if (state == 3 && levelCleared) {
            // The hit box of the next button spans 40 pixels starting 20 pixels below the screen
            // centre and matches the nextImage drawn at centre + 40.
            if (x > SprinkleCanvas.screenWidth / 2 - 90 && x < SprinkleCanvas.screenWidth / 2 + 94 && y > SprinkleCanvas.screenHeight / 2 + 20 &&
                    y < SprinkleCanvas.screenHeight / 2 + 60) {  
                loadLevel(currentLevel);
                state = 2;
                SoundManager.getInstance().stopSound();
                SoundManager.getInstance().playSound(2);
            }
        } else if (state == 2 && levelLoaded) {
            // press on the mouth
            if (x > (dragBody.getOrigin().truncatedX() - 20) &&
                    x < (dragBody.getOrigin().truncatedX() + 20) &&
                    y > (dragBody.getOrigin().truncatedY() - 20) &&
                    y < (dragBody.getOrigin().truncatedY() + 20)) {

                if (!dragging) {
                    dragging = true;  
                }
                   
            // press the top-right button
            } else if (!sprayPressed && x > SprinkleCanvas.screenWidth - 50 && x < SprinkleCanvas.screenWidth && y > 0 &&
                    y < 50) {
                sprayPressed = true;
                buttonSprite.setFrame(1); // pressed frame
                scene.shoot();
            // aim mode
            } else if (!aiming) {
            	aiming = true;  
            }
        }
        
        lastX = x;
        lastY = y;
    }

   
    public final void onPointerDragged(int x, int y) {

        if (state == 2 && levelLoaded) {
            if (x > (dragBody.getOrigin().truncatedX() - 20) && x <
                    (dragBody.getOrigin().truncatedX() + 20) && y >
                    (dragBody.getOrigin().truncatedY() - 20) &&
                    y < (dragBody.getOrigin().truncatedY() + 20)) {

                //drags up and down 
                if (y < anchor.getOrigin().truncatedY() ) {
                    dragBody.setOrigin(Vec2.ofUnits(dragBody.getOrigin().truncatedX(),  y));
                }
                 // Dragging down moves each rope body 2 pixels lower per event, but never past the
                 // anchor.
                 if (y > lastY) { // drag down

                    if (ropeD.getOrigin().truncatedY() < anchor.getOrigin().truncatedY()) {
                        ropeD.setOrigin(Vec2.ofUnits(ropeD.getOrigin().truncatedX(), ropeD.getOrigin().truncatedY() + 2));
                    }

                    if (ropeA.getOrigin().truncatedY() < anchor.getOrigin().truncatedY() ) {
                        ropeA.setOrigin(Vec2.ofUnits(ropeA.getOrigin().truncatedX(), ropeA.getOrigin().truncatedY() + 2));
                    }

                    if (ropeC.getOrigin().truncatedY() < anchor.getOrigin().truncatedY() ) {
                        ropeC.setOrigin(Vec2.ofUnits(ropeC.getOrigin().truncatedX(), ropeC.getOrigin().truncatedY() + 2));
                    }
                }
                else if (y < lastY) { //drag up

                    // Dragging up keeps at least 20 pixels between neighbours, in the order mouth,
                    // D, A, C, so the rope cannot fold over itself.
                    if ((ropeD.getOrigin().truncatedY() - dragBody.getOrigin().truncatedY()) >= 20) {
                        ropeD.setOrigin(Vec2.ofUnits(ropeD.getOrigin().truncatedX(), ropeD.getOrigin().truncatedY() - 2));
                    }
                    if ((ropeA.getOrigin().truncatedY() - ropeD.getOrigin().truncatedY()) >= 20) {
                        ropeA.setOrigin(Vec2.ofUnits(ropeA.getOrigin().truncatedX(), ropeA.getOrigin().truncatedY() - 2));
                    }
                    if ((ropeC.getOrigin().truncatedY() - ropeA.getOrigin().truncatedY()) >= 20) {
                        ropeC.setOrigin(Vec2.ofUnits(ropeC.getOrigin().truncatedX(), ropeC.getOrigin().truncatedY() - 2));
                    }
                }
             
            } else if (aiming) {
                // The drag uses the previous y from lastY, so lastX and lastY have to be updated
                // at the end of every press and drag event.
                scene.drag(lastY, y);  
            }
        }
        lastX = x;
        lastY = y;
    }
    
   /** Releases the input state: clears drag/aim/button flags, resets the stone timer
     * and calls scene.reset(). */
    public final void releaseInput() {

        if (state == 2 && levelLoaded) {
            aiming = false;
            dragging = false;
            sprayPressed = false;
            stoneTimer = Simulation.STONE_TICKS;

            if(scene != null) {
                scene.reset();
            }

            if(buttonSprite != null) {
                this.buttonSprite.setFrame(0);
            }
        }
    }
    
    /** Frees level-specific resources (physics, images).
     * Called when leaving the level screen so the GC can reclaim memory. */
    public final void unloadLevel() {
        // Only level resources are dropped; the level select images and the store stay so the
        // screen can be shown again.
        if (timer != null) {
            timer.cancel();
        }
        waterAmount = 0;
    	lostImage=null;
        characterImage=null;
        birdsAnimImage=null;
        birdCycleSeconds=0;
        levelImage=null;
        stoneBody=null;
        world=null;
        scene=null;
        levelWorld=null;

        //reset timer for birds animation
        resetPending=true;
        SoundManager.active = false;
        canvas.gamePaused = false;
    }

	private static boolean sprayPressed=false;


    private void paintLevelSelect(Graphics g) {
        
        canvas.drawBackground(g);
        g.drawImage(levelSelectionImage, SprinkleCanvas.screenWidth / 3 +25, 0, (Graphics.TOP | Graphics.HCENTER));
        int levelCounter = 1;
        if (lockImage != null) {
            for (int k = 0; k < 3; k++) {
                for (int l = 0; l < 4; l++) {
                    // Cells (row 2, column 0) and (row 2, column 3) are empty and do not use a
                    // level number, so levelCounter reaches 10 over the 12 grid slots.
                    boolean emptyCell = (k == 2) && (l == 0) || (k == 2) && (l == 3);
                    if (!emptyCell) {
                        // draw lock only for levels beyond unlocked progress
                        if (levelCounter > loadUnlockedLevels()) {
                            if (k < 2) {
                                g.drawImage(lockImage, 52 + l * 73, 60 + k * 50, (Graphics.VCENTER | Graphics.HCENTER));
                            } else if (l > 0 && l < 3) {
                                g.drawImage(lockImage, 52 + l * 73, 60 + k * 50, (Graphics.VCENTER | Graphics.HCENTER));
                            }
                        }

                        levelCounter += 1;
                    }
                }
            }
        }
        canvas.drawSoftKeys(g, null, "Back");
    }
    

    private void paintLevelPlay( Graphics g) {

        g.setColor(0 ) ; 
        g.fillRect(0,0,SprinkleCanvas.screenWidth, SprinkleCanvas.screenHeight);
			
			g.setColor(0);
			g.drawImage(levelImage, SprinkleCanvas.screenWidth/2, // level background
					SprinkleCanvas.screenHeight/2, Graphics.HCENTER |  Graphics.VCENTER);

			scene.paint(g);//Draw scene 
            if(birdsSprite != null) {
              birdsSprite.paint(g);
            }
             if( buttonSprite != null){
                buttonSprite.paint(g);
            }
			g.drawImage(Simulation.frame(mouthImage, Simulation.MOUTH_FRAME),
					dragBody.getOrigin().truncatedX()+2, dragBody.getOrigin().truncatedY(),
					Graphics.HCENTER | Graphics.VCENTER);


			if (dragging)
				g.drawImage(straightImage, 
						dragBody.getOrigin().truncatedX(), dragBody.getOrigin().truncatedY(), 
						Graphics.HCENTER | Graphics.VCENTER);
			if (aiming)
				g.drawImage(roundImage, 
						dragBody.getOrigin().truncatedX() + 20, dragBody.getOrigin().truncatedY(), 
						Graphics.HCENTER | Graphics.VCENTER);

			canvas.drawSoftKeys(g, SprinkleCanvas.softKeyLabels[5],  null);
			// draw the destination stone beside the flag
			if(flagBody != null){
				g.drawImage(destinationStoneImage, 
						flagSprite.getX()-10, flagSprite.getY(), 
						Graphics.TOP | Graphics.LEFT);
			  							}
			// draw the active stone
			if(stoneBody != null){
				g.drawImage(stoneImage, 
						stoneBody.getOrigin().truncatedX() - (stoneImage.getWidth()/2), stoneBody.getOrigin().truncatedY() - (stoneImage.getHeight()/2)+10,
						Graphics.TOP | Graphics.LEFT);
			}
			if(flagSprite != null && characterSprite != null){
				flagSprite.paint(g);
				characterSprite.paint(g);
			}
        // The meter turns red when fewer than 10 units are left.
        if(waterAmount < 10){
      g.setColor(0xFF0000);
    } else {
      g.setColor(0x4097C7);
    }

        int yPos = 0, waterLevel =0;
        // The meter is 160 pixels tall, one pixel per unit of water, and it fills downward from
        // the top of its frame.
        waterLevel = SprinkleCanvas.screenHeight/3 - 20;

        for(int i = 0; i < waterAmount; ++i) {
          g.fillRect(SprinkleCanvas.screenWidth - 30, waterLevel + yPos, 10, 1);
          ++yPos;
        }

        g.setColor(0xA0);
        g.drawRect(SprinkleCanvas.screenWidth - 30, waterLevel, 10, 160);
    }





    private void paintLevelEnd(Graphics g) {
        canvas.drawBackground(g);
            if (levelCleared) {
                g.drawImage(levelClearedImage, SprinkleCanvas.screenWidth / 2, SprinkleCanvas.screenHeight / 2 - 20, (Graphics.VCENTER | Graphics.HCENTER));
                g.drawImage(nextImage, SprinkleCanvas.screenWidth / 2, SprinkleCanvas.screenHeight / 2 + 40, (Graphics.VCENTER | Graphics.HCENTER));
            } else if (gameWon) {     
                 if( gameWonImage != null){
                 g.drawImage(gameWonImage, SprinkleCanvas.screenWidth / 2, SprinkleCanvas.screenHeight / 2, (Graphics.VCENTER | Graphics.HCENTER));  
                 }
            } else if( gameLost){
                 if( lostImage != null){
                    g.drawImage(lostImage, SprinkleCanvas.screenWidth / 3, SprinkleCanvas.screenHeight / 2, (Graphics.VCENTER | Graphics.HCENTER));        
                 }
                }  

          canvas.drawSoftKeys(g,null,"Exit");
    }

    private void paintConfirm(Graphics g) {
    
        g.setColor(0 ) ; 
        g.fillRect(0,0,SprinkleCanvas.screenWidth, SprinkleCanvas.screenHeight);
    }

    public final void setState(byte state) {
      this.state = state;
    }
    
	  /**
	   * This method is synchronized, and in play it sleeps 10 ms and yields each tick, which
	   * limits the frame rate.
	   */
	  public final synchronized void update() {


      // nothing is stepped while the canvas is in PAUSE
        if(canvas.getState() != iConstants.PAUSE ){
            if(state == 2 && levelLoaded){
                              
                  if(birdsTimerActive){
                       currentTime = System.currentTimeMillis(); // get the current time in milliseconds
                       // The clock is folded into a 100-second cycle, so elapsedSeconds runs
                       // 0..99; for example 1234567 ms gives 34567 ms in the cycle and 34 seconds.
                       cycleTime = currentTime % 100000;        // modulo used to reset every 100 seconds
                       elapsedSeconds = cycleTime / 1000;       // seconds within the current cycle

                          if (resetPending) {                      // set the initial second counter
                          resetPending = false;
                          lastSecond = elapsedSeconds;
                          birdCycleSeconds = 0;
                        }

                        // cycle wrapped to zero or the stage was paused: restart the second count
                        if (elapsedSeconds == 0 || !stageActive) {
                              lastSecond = elapsedSeconds;
                              stageActive = true;
                              
                        }

                        // one second has passed, or too many ticks without one
                        if (elapsedSeconds == lastSecond + 1 || tickCount > 100) {
                              lastSecond = elapsedSeconds;

                              // after enough seconds, send the birds in again from the left
                              if (birdCycleSeconds == 3) {
                                  // Starting at minus the full strip width keeps the birds off
                                  // screen on the left until they fly in at 5 pixels per tick.
                                  birdsSprite.setPosition(-birdsAnimImage.getWidth(), 0);
                                  birdsTask.setRunning(true);
                                  birdsEntering = true;
                                  birdsTimerActive = false;

                                  // reset counters
                                  resetPending = true;
                                  birdCycleSeconds = 0;
                                  tickCount = 0;
                                } else {
                                  // count the seconds
                                     birdCycleSeconds++;
                            }
                        }

                      tickCount++;

                }


                if (birdsEntering) {
                    birdsSprite.move(5, 0);
                    // Once the birds leave the right edge their animation stops and the second
                    // count takes over, so flight and waiting never run together.
                    if(birdsSprite.getX() > (SprinkleCanvas.screenWidth)){
                        birdsEntering = false;
                        birdsTask.setRunning(false);
                        birdsTimerActive = true;
                    }
                }

             scene.step();

			if(stoneBody != null){
				stoneTimer = scene.updateStoneTimer(stoneBody, stoneTimer);
			}

				
			// stone touching the flag body
			if (flagBody != null && stoneBody != null
					&& PointLocator.locateContact(flagBody, stoneBody) != null) {
				// Clearing happens only after the stone has stayed in contact for more than 10
				// ticks, so a brief touch does not end the level; frameCounter is not reset when
				// contact is lost, so touches add up across separate hits.
				if (frameCounter > 10) {
            frameCounter = 0;
					// Level 10 is the last one: clearing it sets gameWon instead of advancing, so
					// currentLevel never goes past 10.
					if(currentLevel < 10){

                          levelCleared = true;
                          currentLevel = currentLevel + 1;
                          unlockedLevels = currentLevel;  // record the new highest level

                          store.open("Sprinkle");
                          if (store.hasRecords()) {
                            // The stored value is only raised: the record is rewritten only when
                            // the saved level is lower than the new one, so replaying an earlier
                            // level never lowers progress. loadUnlockedLevels opens and closes the
                            // same store; opens are counted, so it stays open for the write.
                            if (loadUnlockedLevels() < unlockedLevels) {
                             store.setRecord(1, "" + unlockedLevels);
                            }
                          } else {
                             store.addRecord("" + unlockedLevels);
                            }

                            store.close();
                   } else { 
                    gameWon = true;
                    levelCleared = false;
                    gameLost = false;
                   } 
                   
                  state = 3;
                  SoundManager.getInstance().stopSound();
                  SoundManager.getInstance().playBackgroundMusic();
                  SoundManager.active = false;
                  canvas.requestRepaint();
                  return;

                } else {
              frameCounter += 1;
            }
			}

               if (sprayPressed && waterAmount > 0) {

             // Water drains one unit every fourth tick once the top-right button has been pressed;
             // with the 160 units set in loadLevel, that is 640 ticks until the meter is empty.
             if (drainTicks == 3) {
              // drain one unit of water every fourth tick
              waterAmount = (waterAmount - 1);
              drainTicks = 0;

            } else {
              drainTicks += 1;

            }

            // Running out of water is checked after the flag contact test, so a stone that clears
            // the level on the same tick wins before the loss is reached.
            if (waterAmount == 0) {

            gameWon = false;
            levelCleared = false;
            gameLost = true;
      
            state = 3;     
            SoundManager.getInstance().stopSound();
            SoundManager.getInstance().playSound(1);    
            canvas.requestRepaint();
            return;
            }   
          }

        try {
		        // An interrupted sleep is ignored; the tick simply ends early.
		        Thread.sleep(10);
            } catch (Exception e) {
            }
            Thread.yield();  

        }
        }
    	canvas.requestRepaint();
        
    }


}
