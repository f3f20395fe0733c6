/*
 * Status display for a loading task, whose behaviour is picked by mode and by state, a code set
 * through setState. The constructor starts a thread in run, which calls updateScreen every 300 ms
 * (1000 ms in mode 2) until state reaches 99. It then returns the display to the main screen or,
 * in mode 3 with returnMode other than 0, leaves the screen up with retry and back choices. paint
 * draws either a progress bar fed by addProgress (mode 2) or a logo, a status text picked from
 * state, cancelState, mode and hasUser, optional buttons and a row of five frame images. Commands,
 * keys and pointer presses all lead to cancelLoad, returnToMenu or openMainMenu.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.MainMidlet;

public final class StatusScreen extends BaseScreen
implements Runnable,  CommandListener 
{
	// reference to the main midlet.
	private MainMidlet midlet = null;
	private Display display = null;
	private int width = 0;
	private int height = 0;
	private boolean needsRedraw = true;
	/**
	 * 99 ends the run loop; other values pick the status text in paint.
	 */
	private int state = 0;
	/**
	 * leftX, rightX, rightButtonX and buttonY are written by drawButton and read by
	 * onPointerPressed as hit areas.
	 */
	private short leftX = 0;
	private short rightX = 0;
	private short rightButtonX = 0;

	private int buttonY = 0;
	private int frameIndex = 0;
	/**
	 * Set to -1 by cancelLoad; paint then shows the cancel text instead of the state text.
	 */
	public byte cancelState = 0;
	
	/**
	 * Read in mode 3: 0 sends the display back to the main screen once state is 99, any other
	 * value keeps the screen up, and 1 also enables canRetry.
	 */
	public byte returnMode = -1;

	private Command retryCommand;
	private Command backCommand;

	private Command cancelCommand;
	public boolean hasUser = false;
	public byte mode = 0;
	/**
	 * Makes the mode 1 request in showNotify happen once instead of on every showing.
	 */
	private boolean urlShown = false;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int lineHeight = 0;
	
	private Image headerImage = null;
	private Image logoImage = null;
	private Image[] frameImages = null;
	private int textY = 0;
	private int buttonRowY = 0;
	private int textBlockHeight = 0;
	/**
	 * Percent from 0 to 100 for the mode 2 bar.
	 */
	private int progress = 0;
	private boolean firstPaint = true;
	/**
	 * Chosen on first use and then kept, so the tip does not change between repaints.
	 */
	private byte tipIndex = -1;
	 
	public StatusScreen(MainMidlet midlet)
	{
		this(midlet, 0);
	}

	public StatusScreen(MainMidlet midlet, int mode)
	{
		this.midlet = midlet;
		this.display = midlet.display;
		this.mode = (byte) mode;
		urlShown = false;
		
		cancelCommand = new Command(Strings.get(86), Command.CANCEL, 0);

		try
		{
			if (!Device.usesCommands())
				setFullScreenMode(true);
		}
		catch (Throwable e)
		{}
		
		// Small font height plus 2, but when that font is 9 px or less the large font's height
		// plus 1 is used: a 9 px small and 13 px large font give 14 instead of 11.
		lineHeight = font.getHeight() + 2;
		if (font.getHeight() <= 9)
		{
			lineHeight = Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1;
		}

		StringUtil.init();
		
		// hasUser and returnMode still hold their defaults (false, -1) here, so hasCommand is true
		// only in modes 1 and 3, and only those get the cancel command and this listener.
		if (Device.usesCommands() && hasCommand())
		{
			addCommand(cancelCommand);
			setCommandListener(this);
		}
	
		// Started last, after mode and the commands are set, since run reads mode at once.
		new Thread(this).start(); 
	}

	protected final void showNotify()
	{ 
		// Mode 1 sends its page request through BrowserScreen on the first showing only; mode 3
		// closes and resets the browser's content renderer on every showing, ignoring failures.
		if ((mode == 1) && !urlShown)
		{
			BrowserScreen.getInstance().openUrlRequest("portal.example", 0, 0,
					BrowserScreen.getInstance().currentItem(),
					6);
			urlShown = true;
		}
		else if ((mode == 3) && !urlShown)
		{
			try
			{
				BrowserScreen.getInstance().contentRenderer.close();
				BrowserScreen.getInstance().contentRenderer.reset(true, false);
			}
			catch (Exception e)
			{}
		}
		
		// Forces the next paint to redraw background and logo.
		needsRedraw = true;
	}

	public final void sizeChanged(int width, int height)
	{
		// A new size needs the full layout redone on the next paint.
		needsRedraw = true;
	}

	 
	public final void commandAction(Command c, Displayable d)
	{
		if (cancelCommand == c)
		{
			cancelLoad();
		}
		else if (retryCommand == c)
		{
			openMainMenu();
		}
		else if (backCommand == c)
		{
			returnToMenu();
		}
	}

	public final void handleKeyPressed(int keyCode)
	{
		// The listed key codes take the cancel-or-back path and -6 the retry path; other keys are
		// ignored.
		switch (keyCode)
		{
			case -22:
			case -7:
			case 22:
			case 57346:
			case 106:
			case 67:
			case 68:
			case 112:
			case -203:
			{
				if (hasCommand()) cancelLoad();
				else if (canRetry()) returnToMenu();
			}
			break;
			
			case -6:
				if (canRetry()) openMainMenu();
			break;

			default:
				break;
		}
	}

	 
	/**
	 * Hit areas come from the last drawButton calls: right of rightButtonX, or between leftX and
	 * rightX, below buttonY.
	 */
	public final void onPointerPressed(int x, int y)
	{
		// Until drawButton first runs all bounds are 0, so any press with positive x and y falls
		// in the right-hand area and the left one is empty.
		if (x > rightButtonX && y > buttonY)
		{
			if (canRetry()) returnToMenu();
			else if (hasCommand()) cancelLoad();
		}

		if (leftX < x && x < rightX && y > buttonY)
		{
			if (canRetry()) openMainMenu();
		}
	}

	private void returnToMenu()
	{
		display.setCurrent(BrowserScreen.getInstance());
	}

	/**
	 * Unlike returnToMenu, this also sets the browser's dirtyFlag and calls resumeStartPage after
	 * showing it.
	 */
	private void openMainMenu()
	{
		BrowserScreen browser = BrowserScreen.getInstance();
		display.setCurrent(browser);
		browser.dirtyFlag = 1;
		browser.resumeStartPage();
	}

	private void cancelLoad()
	{
		this.cancelState = -1;

		// ensure the ui is immediately updated.
		serviceRepaints();
		
		// the current window
		Window window = 
			(MainMidlet.mainScreen != null) ? 
					MainMidlet.mainScreen.currentItem() : null;

		PageLoader pageLoader;
		// Only a pending task that reports isReady is finished; otherwise only the cancel flag
		// changes.
		if (window != null && 
				(pageLoader = window.pendingTask) != null &&
				pageLoader.isReady())
		{
			pageLoader.finish(true);

			window.changeState(0);

			// Mode 1 ends the run loop at once, which also keeps the uncache test below false.
			if (mode == 1) setState(99);

			// Cache flags are reset only in mode 0 while state is 0 to 50; if that throws, state
			// 99 ends the run loop.
			boolean uncache = 
				(state < 51 && state >= 0 && mode == 0);
			
			if (uncache)
			{
				try
				{
					pageLoader.applyCacheFlags(false);
				}
				catch (Throwable e)
				{
					setState(99);
				}
			}
		}
	}

	/**
	 * Draws one label on the bottom line and records its bounds: align 1 right-justifies it 2 px
	 * from the edge (width 176 and a 40 px label give x 134), any other value puts it at x 2.
	 */
	private void drawButton(Graphics2 g, String text, int color, byte align)
	{
		// text align
		short xPosition;
		short left;

		if (align == 1)
		{
			left = (short) (this.width - font.stringWidth(text) - 2);
			xPosition = left;
			rightButtonX = left;
		}
		else
		{
			xPosition = 2;
			leftX = xPosition;
		}

		left = xPosition;
		if (align == 0) rightX = (short) (leftX + font.stringWidth(text));

		int buttonHeight = lineHeight + 2;
		buttonY = height - buttonHeight;

		// bg
		if (color != -1)
		{
			g.setColor(color);
			g.fillRect(left, buttonY, this.width-left, buttonHeight);
		}

		// text
		g.setFont(font);
		g.setColor(0x6AA4DF);
		g.drawString(text, left, buttonY);
	}
	
	public final void paint(Graphics2 g)
	{
		// set screen height
		width = getWidth();
		height = getHeight();
		// Anything thrown below is swallowed by the catch at the end, leaving whatever was drawn
		// so far.
		try
		{
			// Mode 2 draws the header image, a wrapped message and a progress bar, and returns
			// before the status layout below.
			if (mode == 2)
			{
				// Background and header are drawn on a forced redraw or whenever the device is not
				// low on memory; otherwise the previous picture and buttonRowY are reused.
				if (width != getWidth() || height != getHeight()
						|| needsRedraw || !Device.isLowMemory())
				{
					if (headerImage == null)
					{
						headerImage = StringUtil.loadImage("29");
					}	
			
					g.setColor(0x05478A);
					g.fillRect(0, 0, width, height);
			
					// The shift applies after the subtraction, centring the image plus four lines:
					// height 208, image 60 and lineHeight 15 give (208-120)/2 = 44.
					buttonRowY = height - (headerImage.getHeight()
							+ (lineHeight << 2)) >> 1;
			
					g.drawImage(headerImage, (width - headerImage.getWidth()) >> 1,
							buttonRowY, Graphics.TOP | Graphics.LEFT);
					buttonRowY += headerImage.getHeight();
			
					// Dropped on low memory and reloaded on the next full redraw.
					if (Device.isLowMemory())
						headerImage = null;
				}
		
				int valueOffset = 20;
				int graphWidth = width - 2 * valueOffset;
				char[][] lines = 
					StringUtil.wrapText(
						Strings.get(144),
							graphWidth, font, 0xffffffff);

				// bg
				int y = buttonRowY 
						+ ((height-buttonRowY-lineHeight * (lines.length + 3)) >> 1)
						- 10;
				g.setFont(font);
				g.setColor(0x6AA4DF);
		
				for(int i = 0; i < lines.length; i++)
				{
					g.drawCharRun(lines[i], 0, lines[i].length,
							(width-font.charsWidth(lines[i],0,lines[i].length))>>1,
							y += lineHeight);
				}
			
				int graphHeight = lineHeight-2;
				g.setColor(0x878787);
				// The bar goes 1.5 lines below the text if a whole line still fits under it, else
				// it is pinned just above the bottom line.
				if (y + lineHeight + (lineHeight >> 1) < height - lineHeight)
					y += lineHeight + (lineHeight >> 1); else y = height - lineHeight - 2;
		
				g.drawRect(valueOffset, y, graphWidth, graphHeight);
		
				// From 60 to 98 the value rises by one per paint, capped at 99, so the bar keeps
				// moving between addProgress calls; below 60 or at 100 it waits for addProgress.
				progress =
					(progress == 100 || progress < 60) ?
						progress : Math.min(++progress, 99);

				// Filled width in pixels, e.g. 50% of a 136 px bar is 68.
				int rate = progress * graphWidth/ 100;
				g.setColor(0xE1760B);
				g.fillRect(valueOffset + 2, y + 2, rate - 3, graphHeight - 3);
		
				g.setColor(0x878787);
		
				String text = progress + "%";
				int textWidth = font.stringWidth(text);
		
				g.drawText(text, width - textWidth - valueOffset - 3, y, textWidth, lineHeight,
					2, 2);
				return;
			}
	
			String text;
		
			// One-time set-up of resources, fonts and the browser layout on the first mode 0 paint
			// after Device.isReady() holds.
			if (mode == 0 && firstPaint && Device.isReady())
			{
				StringUtil.loadResources();
				StringUtil.applyFontSetting();
				Bootstrap.measureFonts();
				firstPaint = false;
				BrowserScreen.getInstance().layout();
			}

			if (mode == 0 && !hasUser)
			{
				if (tipIndex == -1)
					tipIndex = (byte) (Math.abs(new Random().nextInt()) % 4);

				String tips[] =
				{
					Strings.get(151),
					Strings.get(152),
					Strings.get(153),
					Strings.get(154)
				};

				text = tips[tipIndex];
			}
			else
			{
				// state and cancelState are copied once so this paint uses one consistent pair
				// even if setState runs meanwhile.
				int state = this.state;
				byte action = this.cancelState;
				
				if (mode == 3)
				{
					text = (state == 99 && returnMode != 0) ?
							Strings.get(148) :
							Strings.get(147);
				}
				
				else
				{
					// Mode 0 prefixes each message with a text chosen by hasUser; other modes use
					// none. States not listed below show the prefix alone.
					String text_prefix = mode == 0 ?
							hasUser ? Strings.get(133) : Strings.get(142) : "";
		
					text = text_prefix;
			
					// A cancel replaces the whole text, prefix included.
					if (action == -1)
					{
						text = Strings.get(140);
					}
					else
					{
						switch (state)
						{
							case 1:
								text = text_prefix + 
										Strings.get(134);
								break;
								
							case 2:
								text = text_prefix + 
										Strings.get(135);
								break;

							case 3:
								text = text_prefix + 
										Strings.get(136);
								break;
								
							case 20:
							case 21:
							case 22:
							case 23:
								// States 20 to 23 show the step number state - 19 in brackets, so
								// 22 shows 3.
								text = text_prefix +
									Strings.get(141) 
									+ "[" + Strings.get(145)
									+ (state - 19)
									+ Strings.get(146) + "]";

								break;

							case 50:
								text = text_prefix +
										Strings.get(137);
								break;
								
							case 51:
								text = text_prefix +
										Strings.get(138);
								break;
								
							case 99:
								text = text_prefix + (mode == 1 ?
											Strings.get(143) :
											Strings.get(139));
								break;
						}
					}
				}
			}
		
			char[][] lines = StringUtil.wrapText(text, width, font, 0xffffffff);
		
			// Same redraw rule as mode 2: background, logo and cancel button are drawn only on
			// forced redraws or when memory is not low.
			if (width != getWidth() || height != getHeight()
					|| needsRedraw || !Device.isLowMemory())
			{
				// bg
				g.setColor(0x05478A);
				g.fillRect(0, 0, width, height);
				
				if (logoImage == null)
					logoImage = StringUtil.loadImage("29");
		
				final int offset = 25;
				final int align_top = 10;
		
				int logoHeight = logoImage.getHeight();
				// Example: height 208, logo 60, lineHeight 15 and two lines give blockHeight 125,
				// top_margin (208-125-15)/6 = 11, logo at y 25+5+11+16 = 57, text at 128 and the
				// frame row at 169.
				int blockHeight = (logoHeight + offset
						+ this.lineHeight * lines.length + align_top);
		
				int top_margin = (height - blockHeight
						- this.lineHeight) / 6;

				int y = ((25 + (top_margin >> 1)) 
					+ ((top_margin > 10) ? top_margin: 2)) + (top_margin * 3
							/ 2);

				g.drawImage(logoImage, (width - logoImage.getWidth()) >> 1, y,
						Graphics.TOP | Graphics.LEFT);
			
				// left text,right text
				textY = y + logoHeight + top_margin;
				textBlockHeight = top_margin + this.lineHeight * lines.length;
				buttonRowY = textY + textBlockHeight;
				// The band cleared on each paint reaches 10 px into the frame row, which is drawn
				// after it.
				textBlockHeight += align_top;

				if (hasCommand())
				{
					drawButton(g, Strings.get(86), 0xffffffff, (byte) 1);
				}
			
				if (Device.isLowMemory())
				{
					headerImage = null;
					logoImage = null;
				}
		
				needsRedraw = false;
			}
	
			// Drawn on every paint, so these labels appear once canRetry holds even on low-memory
			// devices where full redraws stop.
			if (canRetry())
			{
				drawButton(g, Strings.get(149), 0xffffffff, (byte) 0);
				drawButton(g, Strings.get(5), 0x05478A, (byte) 1);
			}

			// bg
			g.setColor(0x05478A);
			// Clearing only the text band lets the status text change without a full redraw.
			g.fillRect(0, textY, width, textBlockHeight);

			// text
			g.setFont(font);
			g.setColor(0x6AA4DF);
	
			for (int i = 0, y = textY; i < lines.length; i++)
			{
				g.drawCharRun(lines[i], 0, lines[i].length,
						(width - font.charsWidth(lines[i], 0, lines[i].length)) >> 1,
						y);
				y += this.lineHeight;
			}
		
			if (frameImages == null)
			{
				frameImages = new Image[2];
				frameImages[0] = StringUtil.loadImage("31");
				frameImages[1] = StringUtil.loadImage("32");
			}

			// Five frames 15 px apart from (width-70)/2; the one at frameIndex uses the second
			// image, and frameIndex moves on by one each paint, wrapping from 4 to 0.
			int offset = (width - 70) >> 1;
			for (int i = 0; i < 5; i++)
			{
				if (i == frameIndex)
				{
					g.drawImage(frameImages[1], offset + i * 15, buttonRowY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(frameImages[0], offset + i * 15, buttonRowY, Graphics.TOP | Graphics.LEFT);
				}
			}
			frameIndex = ++frameIndex % 5;
		}
		catch (Throwable _e)
		{  
		}
	}

	final public synchronized void setState(int code)
	{
		// Stores the code and calls updateScreen at once instead of waiting for the run loop's
		// next round; paint and run read state without this lock.
		this.state = code;
		this.updateScreen();
	}

	final public void run()
	{
		long sleep = (mode == 2) ? 1000 : 300;
		try
		{
			do
			{
				StringUtil.sleep(sleep);
			
				if (state != 99) updateScreen();
				else
				{
					// Mode 3 hands back only when returnMode is 0; otherwise it adds retry and
					// back commands, handled by the listener the constructor set for mode 3, and
					// stays on screen.
					if (mode == 3)
					{
						if (returnMode == 0)
							// resume the main midlet
							display.setCurrent(MainMidlet.mainScreen);
						else
						{
							if (Device.usesCommands())
							{
								// set retry commands and display the status screen!
								retryCommand = new Command(
										Strings.get(149),
										Command.OK, 0);
								addCommand(retryCommand);
					
								backCommand = new Command(Strings.get(5),
										Command.CANCEL, 0);
								addCommand(backCommand);	
							}
							
							// ensure repaint is effective
							serviceRepaints();
						}
					
						return;
					}
					else
					{
						// Other modes show the final text once more, pause (1000 ms in mode 1) and
						// switch to the main screen only if this screen is still current, so a
						// screen the user already left is not replaced.
						updateScreen();
						if (mode == 1) sleep = 1000;
						StringUtil.sleep(sleep);
					}
			
					if (this.equals(display.getCurrent()))
						display.setCurrent(MainMidlet.mainScreen);
	
					return;
				} 
		   }
		   while(true);
		}
		catch (Throwable e)
		{
			// On failure show the main screen; if it does not exist yet, wait 10 s and try once
			// more, ignoring any further error.
			try
			{
				if (MainMidlet.mainScreen != null)
					display.setCurrent(MainMidlet.mainScreen);
				else
				{
					StringUtil.sleep(10000);
					display.setCurrent(MainMidlet.mainScreen);
				}
			}
			catch (Exception _e)  
			{ 
			}
		}
		finally
		{
			// Runs on every exit from run: tells the midlet the screen has ended and clears its
			// statusScreen reference.
			midlet.statusScreenEnded = true;
			// The mode 3 screen kept for its choices still paints with these.
			if (mode != 3 || returnMode == 0)
				releaseResources();
			MainMidlet.instance.statusScreen = null;
		}
	}

	public final void addProgress(int progress)
	{
		// Small steps add up while the total stays under 60; past that the argument is taken as an
		// absolute value and applied only if it does not lower progress. From 50, adding 5 gives
		// 55, 80 sets 80 and 20 leaves 50.
		if (this.progress + progress < 60)
		{
			this.progress += progress;
		} 
		else if (this.progress <= progress)
		{
			this.progress = progress;
		} 
		
		// repaint followed by serviceRepaints draws the new value before this returns.
		this.repaint();
		this.serviceRepaints();
	}

	// are there menu commands attached to the screen ?
	private boolean hasCommand()
	{
		// True when a user is present, in mode 1, or in mode 3 unless returnMode is 1.
		if (!hasUser && mode != 1 && 
				(mode != 3 || returnMode == 1)
			) 
		{
			return false;
		}
		else return true;
	}

	// do we know about an alternative action ? 
	private boolean canRetry()
	{
		// True only in mode 3, after state 99, with returnMode 1.
		if (mode == 3 && state == 99 &&
				returnMode == 1)
		{
			return true;
		}
		else return false;
	}
	  
	private void releaseResources()
	{
		// RELEASE THE RESOURCES 
		font = null;
		cancelCommand = null; 
		frameImages = null;
		headerImage = null;
		logoImage = null;
	}
}
