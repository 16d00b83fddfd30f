/*
 * Runs a tile-based game as numbered states kept by the base class. update() calls a state's setup
 * method when frameCount is 0, and render() calls the matching painter every frame. Play advances
 * in simulation ticks split at tile boundaries, so the board, enemies and player step tile by tile
 * together. World and level selection block on List screens by polling fields that commandAction
 * fills in. Progress and an animation flag are stored as a '|'-separated text record under
 * "b2set", read in initMidlet and rewritten when a world's reached count grows.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class Main extends GameBase
{
    /**
     * State of nextRandom: it starts from the clock and is replaced on every call.
     */
    public int seed;

    /**
     * elapsedTime holds milliseconds not yet turned into ticks. slideDistance is the view slide in
     * 12-bit fixed-point pixels, and slideDirection is the direction code it applies to.
     */
    public int elapsedTime, slideDistance, slideDirection;
    /**
     * Ticks already spent inside the current tile, kept in 0..tileSize-1; zero means everything
     * stands at a tile boundary.
     */
    public int scrollOffset;
    public GameBoard world;
    /**
     * Flipped once per game frame; drives blinking and the alternating sign of the screen shake.
     */
    public boolean toggle;
    public javax.microedition.lcdui.Image icon;
    public int chosenLevel;
    /**
     * Set by the first-run speed test or by the saved record; enables redrawing of animated trail
     * cells.
     */
    public boolean animated;
    /**
     * Set when the last level of a world is finished; makes the title, intro and result states
     * move straight on.
     */
    public boolean stageClear;
    
    public ParticleEmitter effects;
    public Command listBackCommand;
    
    public List levelList;
    /**
     * -1 while waiting on the level list, -2 after Back, otherwise the selected row. worldChoice
     * and resultChoice follow the same scheme.
     */
    public int levelChoice;
    
    public List worldList;
    public int worldChoice;
    
    public List resultList;
    public int resultChoice;
    public Random random;
    
    /**
     * Milliseconds since the current curtain transition began; drawTransition both reads and
     * advances it.
     */
    public int transitionTime;
    /**
     * Stays false until drawTransition switches to the board image and starts the actors; until
     * then drawSprites draws nothing.
     */
    public boolean entitiesReset;
    public int tileSize;
    /**
     * Lines currently drawn in the middle of the screen. messageLines holds the lines to show
     * next, which are copied here once a transition passes 200 ms.
     */
    public java.lang.String[] textLines;
    public java.lang.String[] messageLines;
    public javax.microedition.lcdui.Font font;
    
    public javax.microedition.lcdui.Image scrollLeft, scrollRight;
    public boolean hasNextLevel;
    /**
     * Milliseconds with no direction or fire key held; past 3000 the view starts to slide.
     */
    public int idleTime;
    
    public Main() 
    {
        super();

        // Only the low 32 bits of the clock are kept, and nextRandom masks off the sign, so a
        // negative seed still gives valid results.
        seed = (int)System.currentTimeMillis();
        listBackCommand = new Command("Back",Command.BACK,1);
        random = new Random();
        font = Font.getDefaultFont();
    }
    
    /**
     * Called when each level is set up so the tick bank, tile offset and slide start at zero. It
     * also hides the actors until the next curtain switch.
     */
    public void resetLevelState()
    {
        slideDistance = 0;
        elapsedTime = 0;
        scrollOffset = 0;
        entitiesReset = false;
        stageClear = false;
    }
    
    /**
     * Generates pseudo-random numbers in [0, max) with a small congruential generator.
     */
    private int nextRandom(int max)
    {
        // For example, seed 100 becomes 17100 % 30269 + 1 = 17101, and with max 10 the result is
        // 1. max must be above zero, since % by zero throws.
        seed = (seed * 171) % 30269 + 1;
        return (seed & 0x7FFFFFFF) % max;
    }
    
	public void advance(int frameMillis, unnamed.KeyState keys)
    {
        // Frame time is banked in milliseconds; only whole ticks are used, and the rest waits for
        // the next call.
        elapsedTime += frameMillis;
        Actor playerRef = world.player;
        
        //Application-specific key handling.
        world.handleSpecialKeys(keys);
        
        // Ticks due, with world.speed in ticks per second. With speed 50 and 50 ms banked, this
        // gives 2 ticks.
        int updateLimit = elapsedTime * world.speed / 1000;
        int priorFrameMillis = 0;
        int updateTotal = 0;
        
        int timeLeft = updateLimit;
        while(timeLeft > 0)
        {
            // A chunk never crosses a tile boundary. With tileSize 16, scrollOffset 10 and 20
            // ticks left, the first chunk is 6 ticks, which ends the tile, and the next is 14.
            int updateTicks = (timeLeft > (tileSize-scrollOffset)) ? (tileSize-scrollOffset) : timeLeft;
            updateTotal += updateTicks;
            
            // Converts cumulative ticks back to milliseconds, so frameDuration is this chunk's
            // share of the frame time. A short chunk can get zero, and then the board is not
            // animated for it.
            int currentFrameMillis = updateTotal * 1000 / world.speed;
            int frameDuration = currentFrameMillis - priorFrameMillis;

            //Select the correct movement for the player.
            if(scrollOffset != 0)
                world.player.queueTurn(keys, world);
            else    //At the start of a tile, let the board read the input.
                world.updateFrame(keys);
                
            //If some movement was made, let the player stride onward.
            if(frameDuration > 0)
            {
                world.animateBoard(updateTicks, frameDuration, scrollOffset);
                priorFrameMillis = currentFrameMillis;
            }

            // An enemy with a positive state is in a countdown measured in ticks. It blinks with
            // toggle until the count reaches tileSize, then it is hidden and no longer ticked.
            for(int index = world.enemyCount - 1; index >= 0; index --)
            {
                Actor enemy = world.enemies[index];
                boolean restartMode = true;
                
                if(enemy.state > 0)
                {
                    enemy.state += updateTicks;
                    if(enemy.state >= tileSize)
                    {
    	                enemy.visible = false;
                        restartMode = false;
                    }
                    else
	                    enemy.visible = toggle;   //Blink while the countdown runs.
                }

                if(restartMode)
	                enemy.tick(world, updateTicks, frameDuration, scrollOffset);
            }

            //Perform post-processing on the player.
            if(playerRef.state > 0)
            {
                // The player's count keeps growing past tileSize, which ends its blinking;
                // paintGame reads it to decide when a life is lost.
                playerRef.state += updateTicks;
                playerRef.visible = (playerRef.state < tileSize) && toggle;
            }
            else
	            playerRef.tick(world, updateTicks, frameDuration, scrollOffset);

            // Wraps to 0 exactly when the chunk reached the tile end, which the chunk size
            // ensures.
            scrollOffset = (scrollOffset + updateTicks) % tileSize;
            timeLeft -= updateTicks;
            
        	//At a tile boundary, process the flagged cells.
        	if(scrollOffset == 0)
            {
                // Each flagged cell packs the column in bits 12-23 and the row in bits 0-11. The
                // cells are activated at a tile boundary, and the list is emptied afterwards so
                // none is handled twice.
                for(int index = world.flaggedCells.size-1; index >= 0; index--)
                {
                    int cell = world.flaggedCells.data[index];
                 	world.tryActivate((cell >> 12) & 4095, cell & 4095);
                }
                
                world.flaggedCells.clear();
            }
        }
        
        // Removes only the time the used ticks stand for. With speed 50 and 50 ms banked, 2 ticks
        // take 40 ms and 10 ms carry over.
        elapsedTime -= updateLimit * 1000 / world.speed;
    }
    
    private void saveProgress()
    {
        //Store information about levels.
        StringBuffer sb = new StringBuffer();
        // Record format: an optional "a" flag, then a '|' and the reached count for each world,
        // e.g. "a|3|0". initMidlet parses it back in the same order.
        if(animated)
            sb.append("a");
        for(int index = 0; index < world.levels.size(); index ++)
        {
        	sb.append('|');
            sb.append(world.getLevel(index).reached);
        }
        saveText("b2set",sb.toString());
    }
    
    private int chooseLevel()
    {
        // getLevel can return null for the chosen index, so the world list is shown again until a
        // usable world is picked.
        FrameSet chosenWorld = null;
        int discovered = 0;
        
        while(chosenWorld == null)
        {
            //Choose an appropriate world for displaying levels.
            world.levelIndex = chooseWorld();
            chosenWorld = world.getLevel(world.levelIndex);
        }
        
        levelList = new List("Select Level",List.IMPLICIT);
        for(int index = 0, length = chosenWorld.levelCount; index < length; index ++)
        {
            // Levels above the reached count get arrowUp, lower ones arrowDown, and the one equal
            // to it arrowRight. That last one is preselected, or row 0 if reached is past the end.
            Image iconChoice = (index > chosenWorld.reached) ? world.arrowUp : ((index < chosenWorld.reached) ? world.arrowDown : world.arrowRight);
	        levelList.append(new StringBuffer("Level ").append(index+1).toString(), iconChoice);
            
            if(index == chosenWorld.reached)
                discovered = index;
        }
        
        //Add command, if not in single-world mode.
        if(!hasSingleWorld())
            levelList.addCommand(listBackCommand);
        levelList.setCommandListener(this);
        
        levelList.setSelectedIndex(discovered, true);
        Display.getDisplay(this).setCurrent(levelList);
        
        // Reopens the list when a level above the reached count is chosen, so only unlocked levels
        // get through. Back gives -2, which ends the wait and is returned so that startLevel asks
        // for a world again.
        boolean invalid = true;
        while(invalid)
        {
            invalid = false;
            levelChoice = -1;
            // commandAction, the list's listener, replaces the -1; this loop waits for it in 50 ms
            // naps.
            while(levelChoice == -1)
                sleepMillis(50L);
            
            if(levelChoice > chosenWorld.reached)
            {
                invalid = true;
                Display.getDisplay(this).setCurrent(levelList);
            }
        }
        
        // Returns to the game canvas and drops the list before the choice is handed back.
        Display.getDisplay(this).setCurrent(super.canvas);
        levelList = null;
        return levelChoice;
    }
    
    /**
     * True when exactly one world exists. In that case chooseWorld returns 0 without showing a
     * screen, and the level list gets no Back command.
     */
    public boolean hasSingleWorld() { return (world.b2LevelCount + world.h2LevelCount) == 1 && !isTrialOver(); }
    public boolean isTrialOver() { return false; }
    
    private int chooseWorld()
    {
        int total = world.b2LevelCount + world.h2LevelCount;
        if(hasSingleWorld())
            return 0;
        
        // Starting at total makes the loop run at least once. total is counted again after each
        // pick, and any index at or above it shows the list again.
        worldChoice = total;
        while(worldChoice >= total)
        {
            worldList = new List("Select World",List.IMPLICIT);
            // Preselects the first world whose reached count is below its level count, that is,
            // the first unfinished one.
            int discovered = total;
            for(int index = 0; index < total; index ++)
        	{
            	FrameSet set = world.getLevel(index);
                Image iconChoice = (set.reached < set.levelCount) ? world.arrowRight : world.arrowDown;
                worldList.append(set.description, iconChoice);
                
                if(set.reached < set.levelCount)
                {
	            	if(index < discovered)
	                    discovered = index;
                }
        	}
            
            //Fall back to the first world when every world is complete.
            if(discovered >= total)
                discovered = 0;
            
            worldList.setCommandListener(this);
            worldList.setSelectedIndex(discovered, true);
            Display.getDisplay(this).setCurrent(worldList);
            
            // Only SELECT sets worldChoice, and this list has no Back command, so the wait ends
            // only on a selection.
            worldChoice = -1;
            while(worldChoice < 0)
                sleepMillis(50L);

            worldList = null;
            total = world.b2LevelCount + world.h2LevelCount;
        }
        
        return worldChoice;
    }
    
    /**
     * Routes list commands by which list is showing; anything else goes to the base class. On the
     * world list, commands other than SELECT are ignored.
     */
    public void commandAction(Command c, Displayable d)
    {
    	if(d == worldList)
        {
            if(c == List.SELECT_COMMAND)
            {
                worldChoice = worldList.getSelectedIndex();
                return;
            }
        }
        else if(d == levelList)
        {
            if(c == listBackCommand)
                levelChoice = -2;
            else if(c == List.SELECT_COMMAND)
                levelChoice = levelList.getSelectedIndex();
        }
        else if(d == resultList)
        {
            if(c == listBackCommand)
                resultChoice = -2;
            else if(c == List.SELECT_COMMAND)
                resultChoice = resultList.getSelectedIndex();
        }
        else
            super.commandAction(c, d);
    }
    
    /**
     * Plays a curtain timeline over transitionTime. Up to 200 ms, two bars close from the top and
     * bottom toward mid-screen. From 200 to 500 ms they stay shut while the border jitter shrinks,
     * and from 500 to 1000 ms they open again. After that, no bars are drawn.
     */
    private void drawTransition(Graphics g, Image targetImage)
    {
        // While frameCount is below 4, the timeline is held at zero so it starts fresh.
        if(super.frameCount < 4)
            transitionTime = 0;
        
        //Switch the background at an appropriate time.
        boolean isTransition = false;
        java.lang.String[] lastTextLines = textLines;
        // The background is swapped behind the shut bars, and only once, since afterwards it
        // equals the target.
        if((super.background != targetImage) && (transitionTime > 200))
        {
            setBackground(targetImage);
            super.backgroundColor = (super.state == 1) ? 0x7B6C54 : 0x000000;
            // Entering the board starts every enemy and the player and lets drawSprites draw them.
            if(targetImage != null && targetImage == world.boardImage)
            {
                entitiesReset = true;
                for(int index = world.enemyCount-1; index >= 0; index --)
	                world.enemies[index].start();             
                world.player.start();
            }
            
            isTransition = true;
        }
        
        int pixelHeight = -1;
        int scrollDistance = 0;
        
        // With screen height 160 at 100 ms, each bar is 160/2*100/200 = 40 px high.
        if(transitionTime <= 200)
            pixelHeight = 0 + (super.screenHeight / 2 * (transitionTime-0) / 200);
        else if(transitionTime <= 500)
        {
            textLines = messageLines;
            pixelHeight = (super.screenHeight / 2);
            // The jitter range falls linearly from twice smallGap at 200 ms to 0 at 500 ms.
            scrollDistance = (world.smallGap * 2) - (world.smallGap * 2) * (transitionTime-200) / 300;
            textLines = messageLines;
        }
        else
        {
            textLines = messageLines;
            // With height 160 at 750 ms, each bar is 80 - 80*250/500 = 40 px high.
            if(transitionTime <= 1000)
                pixelHeight = (super.screenHeight / 2) - (super.screenHeight / 2) * (transitionTime-500) / 500;
        }
        
        beginPaint(g);
        
        if((pixelHeight >= 0) || (textLines != null))
        {
            if(textLines != null)
            {
                //Determine starting coordinates to center the string.
                int pixelY = (super.screenHeight - font.getHeight()*textLines.length)/2;
                // Lines start at a y that centres the whole block vertically, one font height
                // apart.
                g.setFont(font);
                g.setColor(colorDisplay ? 0xFFFFFF : 0xFFFFFF);
                for(int index = 0; index < textLines.length; index ++, pixelY += font.getHeight())
                    g.drawString(textLines[index], super.screenWidth/2, pixelY, Graphics.HCENTER | Graphics.TOP);
            }

            if(pixelHeight >= 0)
            {
	            g.setColor(colorDisplay ? 0x7B6C54 : 0xFFFFFF);
	            g.fillRect(0,0,super.screenWidth,pixelHeight);
	            g.fillRect(0,super.screenHeight-pixelHeight,super.screenWidth,pixelHeight);

	            //Draw the decorative borders.
    	        int scrollLeft = ((super.frameCount & 1)==0) ? scrollDistance : -scrollDistance;
        	    // Border strips jitter sideways, flipping sign on odd frames, and downward by a
        	    // random 0..scrollDistance-1. Both start one tile left of the screen because they
        	    // are two tiles wider than it.
        	    int scrollRight = (scrollDistance>0) ? nextRandom(scrollDistance) : 0;
            	g.drawImage(this.scrollLeft, scrollLeft - tileSize, scrollRight + pixelHeight-tileSize, Graphics.LEFT | Graphics.TOP);
	            g.drawImage(this.scrollRight, scrollLeft - tileSize, scrollRight + super.screenHeight-pixelHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // A particle burst fires when the background switched or the shown lines changed. The
        // count is 12% of screen width, e.g. 15 for 128 px. Positions and speeds are 12-bit fixed
        // point, starting mid-screen with an upward vertical speed.
        if(isTransition || lastTextLines != textLines)
        {
            for(int index = 0; index < (super.screenWidth * 12) / 100; index ++)
            {
                effects.spawn((nextRandom(super.screenWidth))<<12, (super.screenHeight/2)<<12, (random.nextInt() % (24576 * tileSize)), -Math.abs(random.nextInt() % (24576 * tileSize)));
            }
        }
    	// Particles are drawn every frame, so those from earlier bursts keep showing.
    	effects.render(g);
        
        // Advanced after drawing, so the first frame of a transition is drawn at time zero.
        transitionTime += super.frameMillis;
    }
    
    /**
     * Centres the view on the player only once a background is set; otherwise the whole scene is
     * painted.
     */
    private void drawGame(Graphics g)
    {
        //Draw the view centered on the player, if possible.
        if(world.player != null && super.background != null)
            paintView(g, world.player.pixelX, world.player.pixelY);
        else
            paintAll(g);
    }
    
    private void drawSprites(Graphics g)
    {
        //Draw dynamic sprites.
        if(entitiesReset)
        {
            // Enemies are drawn first and the player last, so the player sits on top.
            for(int index = world.enemyCount-1; index >= 0; index--) 
                if(world.enemies[index].visible)
                    world.enemies[index].draw(g);
            if(world.player.visible)
                world.player.draw(g);
        }
    }

    public void initMidlet()
    {
        //Initialize the background icon.
        try
        {
            // Screens below 128 px scale the icon down to the smaller side. Above 128, a size
            // steps down from 512 by 128 until it fits; 128 is raised to 192, and the icon is
            // scaled only if that still fits. A side of 176 ends at 192, too big, so the icon is
            // kept as is, while a side of 240 gives 192.
            int smallestSide = (super.screenWidth < super.screenHeight) ? super.screenWidth : super.screenHeight;
            icon = ImageTools.loadImage("/tt.png");
            if(smallestSide < 128)
                icon = ImageTools.scaleImage(icon, smallestSide, smallestSide, true);
            else if(smallestSide > 128)
            {
                int next = 512;
                while(next > smallestSide)
                    next -= 128;
                if(next == 128)
                    next += 64;
                
                if(next <= smallestSide)
	                icon = ImageTools.scaleImage(icon, next, next, true);
            }
        }catch(Throwable t){icon=null;}
        System.gc();

        //Create the world template.
        world = new GameBoard(this);
        // Copied from the board class; every tile-sized value below depends on it.
        tileSize = GameBoard.tileSize;
        
        //Clear extended variables.
        stageClear = false;
        
        //Create the special effects emitter.
        effects = new ParticleEmitter(super.screenWidth << 12, super.screenHeight << 12, (32768*tileSize), super.colorDisplay);

        //Create the borders.
        {
        
            Image left=Image.createImage(tileSize,tileSize);
            Image right=Image.createImage(tileSize,tileSize);
            Graphics leftG = left.getGraphics();
            Graphics rightG = right.getGraphics();
            leftG.setColor(0x000000);
            rightG.setColor(0x000000);
            leftG.fillRect(0,0,tileSize,tileSize);
            rightG.fillRect(0,0,tileSize,tileSize);
            // Each tile is black with diagonal stripes from x=0 to tileSize/2. Each stripe is
            // drawn twice, one tile apart, so stripes wrap across tile edges. On colour screens
            // the first and last stripes use a darker shade. The right tile slants the other way.
            for(int index = 0; index <= tileSize/2; index++)
            {
                leftG.setColor(colorDisplay ? ((index == 0 || index == tileSize/2) ? 0xA09300 : 0xFFEA00) : 0xFFFFFF);
                
                //Angled rectangles
                leftG.drawLine(index, tileSize-1, index+tileSize-1,0);
                leftG.drawLine(index-tileSize, tileSize-1, index-1,0);
                
                rightG.setColor(colorDisplay ? ((index == 0 || index == tileSize/2) ? 0xA09300 : 0xFFEA00) : 0xFFFFFF);
                
                //Angled rectangles
                rightG.drawLine(index, 0, index+tileSize-1,tileSize-1);
                rightG.drawLine(index-tileSize, 0, index-1,tileSize-1);
            }
            
            // The strips are two tiles wider than the screen, so the jitter in drawTransition
            // never shows an edge.
            scrollLeft = Image.createImage(super.screenWidth + tileSize*2, tileSize);
            scrollRight = Image.createImage(super.screenWidth + tileSize*2, tileSize);

            //Tile the border strips.
            Graphics scrollLeftG = scrollLeft.getGraphics();
            Graphics scrollRightG = scrollRight.getGraphics();
            for(int index = 0; index < scrollLeft.getWidth(); index += tileSize)
            {
                scrollLeftG.drawImage(left, index, 0, Graphics.TOP|Graphics.LEFT);
                scrollRightG.drawImage(right, index, 0, Graphics.TOP|Graphics.LEFT);
            }
        }
        
        java.lang.String data = loadText("b2set", null);
        // With no saved record, a timed drawing test decides whether tile animation is on.
        if(data == null)
        {
            Graphics testGraphics = Image.createImage(tileSize, tileSize).getGraphics();
            
            //Determine whether the system is fast or slow, based on number of images drawn.
            int pixelFactor = (super.screenWidth*super.screenHeight)/(tileSize*tileSize);
            int drawn = 0;
            long startTime = System.currentTimeMillis();

            // Stops after ten screenfuls of tile draws or after 5 seconds, whichever comes first.
            while(((drawn++) < 10*pixelFactor) && (System.currentTimeMillis()-startTime < 5000))
            {
                testGraphics.drawImage(world.tileImages[drawn % 33],0,0,Graphics.LEFT|Graphics.TOP);
            }

            // Animation is on if the device draws at least 8 screenfuls of tiles per second; the
            // +1 keeps the divisor above zero.
            animated = ((1000*drawn/(System.currentTimeMillis()-startTime+1))/(pixelFactor) >= 8);

            // Default record: the flag, then a single world with reached 0.
            data = new StringBuffer((animated ? "a" : "")).append("|0").toString();
            saveProgress();
        }
        
        try
        {
            java.lang.String[] serializedData = splitString(data, '|');
            // Animation also needs a colour display, whatever the flag says.
            animated = colorDisplay && (serializedData[0].indexOf("a") >= 0);
            
            // Field i sets the reached count of world i-1. A malformed field stops parsing, and
            // the values set so far remain.
            for(int index = 1; index < serializedData.length; index ++)
                world.getLevel(index-1).reached = Integer.parseInt(serializedData[index]);
        }
        catch(Exception e)
        { }
    }

	/**
	 * Particles advance every frame; the state setup methods run only when frameCount is 0.
	 */
	public void update()
    {
        effects.update(super.frameMillis);
        if(frameCount == 0)
        {
	        // States: 0 title, 1 play, 2 game over, 3 level info, 4 level result. render uses the
	        // same numbering.
	        switch(super.state)
            {
                case 0:
                    startStage();
                    break;
                
                case 1:
                    resetLevel();
                    break;
                
                case 2:
                    showGameOver();
                    break;
                    
                case 3:
                    showLevelInfo();
                    break;
                    
                case 4:
                    completeLevel();
                    break;
            }
        }
    }
    
    public void render(Graphics g)
    {
        switch(super.state)
        {
            case 0:
                paintTitle(g);
                break;
            
            case 1:
                paintGame(g);
                break;
                
            case 2:
                paintIntro(g);
                break;
            
            case 3:
                paintLevelIntro(g);
                break;
                
            case 4:
                paintResult(g);
                break;
        }
    }
    
    public void startStage()
    {
        world.releaseBuffer();
        
        // After a world is cleared, the title is skipped and the next state follows at once.
        if(stageClear)
            updateState();
        else
        {
            clearBackground();            
        
            super.skipAllowed = true;
            messageLines = null;
        }
    }
    
    public void paintTitle(Graphics g)
    {
        if(stageClear)
            return;
        else
        {
            drawGame(g);
            // Without an icon the title is plain text; otherwise the icon becomes the background
            // through a curtain transition.
            if(icon == null)
                g.drawString("Boulder 2", super.screenWidth/2, super.screenHeight/2, Graphics.BASELINE|Graphics.HCENTER);
            else
            	drawTransition(g, icon);
        }
    }
    
    /**
     * chooseLevel returns -2 after Back, so the loop shows the world list again until a level is
     * picked.
     */
    public void startLevel()
    {
        while((chosenLevel = chooseLevel()) < 0);
        
        //Skip to the appropriate level.
        super.level = chosenLevel;
        super.skipAllowed = false;
        hasNextLevel = false;
        
        //Start with three lives.
        super.lives = 3;
    }
    
    public void showLevelInfo()
    {
        //Store the highest level reached.
        if(super.level > world.getLevel(world.levelIndex).reached)
        {
            world.getLevel(world.levelIndex).reached = super.level;
            saveProgress();
        }
        
        chosenLevel = super.level;
        java.lang.String[] levelInfoStrings = new java.lang.String[2];
                
        //Display level information.
        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        
        sb.append("Level: ");
        // Both numbers are shown one-based and padded to two digits; world index 0 and level 2
        // give "Level: 01-03".
        if(world.levelIndex < 9)
            sb.append('0');
        sb.append(world.levelIndex+1).append('-');
        
        if(super.level < 9)
            sb.append('0');
        sb.append(super.level+1);
        levelInfoStrings[0] = sb.toString();

        sb.setLength(0);
        sb.append("Lives: ");
        if(super.lives < 10)
            sb.append('0');
        sb.append(super.lives);
        levelInfoStrings[1] = sb.toString();
        
        messageLines = levelInfoStrings;
    }
    
    public void paintLevelIntro(Graphics g)
    {
        drawGame(g);
        drawTransition(g, null);
        // Moves on after 4 seconds, or on fire once the bars have opened again after 1000 ms.
        if(super.stateTime > 4000 || (transitionTime > 1000 && super.keyProcessor.fire))
            updateState();
    }
    
    public void resetLevel()
    {
        messageLines = null;
        // setupLevel's result is stored inverted in hasNextLevel.
        hasNextLevel = !world.setupLevel(super.level);
        
        resetLevelState();
        transitionTime = 0;
        idleTime = 0;
    }
    
    public void paintGame(Graphics g)
    {
        Actor player = world.player;
        
        // For the first 200 ms only the closing curtain is drawn and play does not advance. The
        // board image is switched in by the drawTransition call further down once that time
        // passes.
        if(transitionTime < 200)
        {
            drawGame(g);
            drawTransition(g, world.boardImage);
            return;
        }
        
        // Any held key resets the idle timer.
        if(!super.keyProcessor.fire && !super.keyProcessor.up && !super.keyProcessor.down && !super.keyProcessor.left && !super.keyProcessor.right)
            idleTime += super.frameMillis;
        else
            idleTime = 0;

        advance(super.frameMillis, super.keyProcessor);
        
        // The player's count is in ticks; once it amounts to more than 3 seconds, a life is lost.
        if(player.state*1000/world.speed > 3000)
            loseLife();
        toggle = !toggle;
        
        //Shake the view depending on the number of effects.
        int displacement = Math.min(world.smallGap, ((world.effectCount-5) * tileSize)/20);
        // Shake starts above 5 effects: 10 effects with 16 px tiles give 5*16/20 = 4 px, capped at
        // smallGap. With 9 or more effects the device also vibrates.
        if(displacement > 0)
        {
            setPan(toggle ? displacement : -displacement, (displacement>0) ? nextRandom(displacement) : 0);

            if(world.effectCount >= 9)
            	vibrate(100L);
        }
        else
	        setPan(0,0);

        int heartFrame = 0;
        int balloonFrame = 0;
        
        // Animated cells are redrawn into the board image. heartFrame cycles 0-4 every 150 ms, and
        // balloonFrame goes 0,1,2,3,3,2,1,0 every 171 ms.
        if(animated)
        {
            heartFrame = (super.stateTime/150)%5;
	        balloonFrame = (super.stateTime/171)%8;
    	    if(balloonFrame >= 4)
        	    balloonFrame = 7-balloonFrame;

        	for(int index = world.trail.size-1; index >= 0; index--)
        	{
            	int indexData = world.trail.data[index];
	            // Trail entries pack the column in bits 12-23 and the row in bits 0-11.
	            int cellPosition = (indexData & 4095)*world.gridWidth + ((indexData >> 12) & 4095);
    	        
        	    //Check to make sure the cell is still valid.
            	int cellValue = world.cellGrid[cellPosition];
	            // A cell that lost bit 524288 is dropped by moving the last entry into its slot;
	            // the loop runs backwards so no entry is skipped.
	            if((cellValue & 524288) == 0)
    	        {
        	        //Remove the cell, if it is already invalid.
            		world.trail.data[index] = world.trail.data[--world.trail.size];
        	    }
            	else
            	{
                	//Redraw the cell.
                    cellValue &= 63;
	                // The low 6 bits pick the tile; tiles 20 and 25 are the first frames of the
	                // heart and balloon sequences.
	                switch(cellValue)
    	            {
        	            case 20:
            	            cellValue = 20 + heartFrame;
	                        break;
    	                case 25:
        	                cellValue = 25 + balloonFrame;
            	            break;
                	}
	                
    	            // Pixel position is one less than the cell's column and row, times tileSize,
    	            // so cell (1,1) lands at the image origin.
    	            world.boardGraphics.drawImage(world.tileImages[cellValue], (((indexData >> 12) & 4095) - 1) * tileSize, ((indexData & 4095) - 1) * tileSize, Graphics.TOP | Graphics.LEFT);              
	            }
    	    }
        }

        
        
        //Slide the view while the player keeps moving or stays idle.
        if((super.background != null) && ((player.stepCount > 2 && (player.cellValue & 8192) == 0) || idleTime > 3000))
        {
            // The slide grows while the player has moved more than two steps without flag 8192 in
            // its cell, or has been idle for over 3 seconds; otherwise it shrinks three times as
            // fast.
            slideDistance += super.frameMillis * world.scaleFactor;
            slideDirection = player.frameSetCode();
        }
        else
        	slideDistance -= super.frameMillis * (world.scaleFactor*3);
        
        if(slideDistance <= 0)
        {
            //The view is not sliding.
            slideDistance = 0;
            drawGame(g);
        }
        else
        {
            int maxDistance = (super.screenWidth < super.screenHeight) ? super.screenWidth : super.screenHeight;
            maxDistance -= ((slideDirection==512 || slideDirection==1024) ? (tileSize*2) : 0);
            // Caps the slide at half the smaller screen side, less two tiles for codes 512 and
            // 1024, in 12-bit fixed point. A side of 128 becomes 128 << 11, which is 64 px after
            // >> 12.
            maxDistance <<= 12 - 1;
	        if(slideDistance > maxDistance)
    	    	slideDistance = maxDistance;
            
        	// Codes 256 and 512 shift the view point left or right, and 1024 and 2048 shift it
        	// down or up, by the slide in pixels.
        	switch(slideDirection)
        	{
            	case 256:
	                paintView(g, player.pixelX - (slideDistance>>12), player.pixelY);
		            break;
            
  		        case 512:
    	            paintView(g, player.pixelX + (slideDistance>>12), player.pixelY);
        	        break;
	            
            case 1024:
                paintView(g, player.pixelX, player.pixelY + (slideDistance>>12));
                break;
            
            case 2048:
                paintView(g, player.pixelX, player.pixelY - (slideDistance>>12));
                break;
	        }
        }
        
        for(int index = world.unitCount-1; index >= 0; index --)
        {
            Mover each = world.units[index];
            int frame = 0;
            
            // Tile 10 cycles four frames with progress through the tile, forward or backward by
            // direction. With tileSize 16 and scrollOffset 4, direction 256 gives frame 3 and
            // direction 512 gives frame 1.
            switch(each.tileValue & 63)
            {
                case 10:
                    frame = 0;
                    if(each.direction == 256)
		                frame = (4 - (scrollOffset*4/tileSize))%4;
                    else if(each.direction == 512)
                        frame = (4 + (scrollOffset*4/tileSize))%4;
                    break;
                
                case 20:
                    frame = heartFrame;
                    break;
                
                case 25:
                    frame = balloonFrame;
                    break;
	        
                default:
                    frame = 0;
                    break;
            }
            
            // Same one-tile offset as the cells drawn into the board image.
            g.drawImage(world.tileImages[each.tile + frame],each.pixelX- (GameBoard.tileSize), each.pixelY - (GameBoard.tileSize), Graphics.TOP | Graphics.LEFT);
        }
        
        for(int index = world.effectCount-1; index >= 0; index --)
        {
			//Pick the image frame from the effect's progress.
            Rect explosion = world.effects[index];
			// Frames step evenly over 400 time units and then hold on the last; with 5 images and
			// time 200, frame 2 is shown.
			int frame = Math.min(explosion.time * world.explosionImages.length / 400, world.explosionImages.length-1);
           
        	g.drawImage(world.explosionImages[frame],(explosion.tileX-1) * tileSize,(explosion.tileY-1)*tileSize,Graphics.TOP | Graphics.LEFT);
        }
        
        // Charge makes the player quiver by up to a third of a tile. The offset is added only for
        // drawing and removed right after, so the player's position is unchanged.
        int amplitude = (player.charge > 0) ? Math.min(tileSize/3,(player.charge * tileSize) / 15) : 0;
        int ampX = toggle ? amplitude : -amplitude;
        int ampY = (amplitude != 0) ? nextRandom(amplitude) : 0;

        player.pixelX += ampX;
        player.pixelY += ampY;
        
        drawSprites(g);
        
        player.pixelX -= ampX;
        player.pixelY -= ampY;
        
        // Plays the rest of the curtain over the board, switching the image in and starting the
        // actors once 200 ms pass.
        drawTransition(g, world.boardImage);
        if(world.isComplete())
         	updateState();
    }
    
    public void completeLevel()
    {
        messageLines = null;
	 	// Only the last level of a world sets stageClear. The message appears only if this raised
	 	// the reached count, so replaying a finished world shows none.
	 	if(super.level == (world.getLevel(world.levelIndex).levelCount-1))
        { 
            stageClear = true;
            if(super.level+1 > world.getLevel(world.levelIndex).reached)
            {
                world.getLevel(world.levelIndex).reached = super.level+1;
                saveProgress();
                messageLines = new java.lang.String[] { "WELL DONE", "World Completed!" };
            }      
		}
    }
    
    public void showGameOver()
    {
        messageLines = new java.lang.String[] { "GAME OVER" };
    }
    
    public void paintResult(Graphics g)
    {
        // Without a message, the state is left at once.
        if(messageLines != null)
        {
            drawGame(g);
            drawTransition(g, null);
            if(super.stateTime > 3000 || (transitionTime > 1000 && super.keyProcessor.fire))
            {
                // A cleared world ends the game through gameOver; otherwise the state machine
                // moves on.
                if(stageClear)
                    gameOver();
                else
                    updateState();
            }
        }
        else
        {
            if(stageClear)
                gameOver();
            else
                updateState();
        }
    }
    
    public void paintIntro(Graphics g)
    {
        // After a cleared world, this state is skipped.
        if(stageClear)
            updateState();
        else
        {
            drawGame(g);
            drawTransition(g, null);
            if(super.stateTime > 3000 || (transitionTime > 1000 && super.keyProcessor.fire))
	            updateState();
        }
    }
}
