/*
 * Plays one animation of a shared SpriteSheet, counting ticks on the current frame. A caller
 * starts an animation with play, calls advance once per tick, and calls draw or drawWithEffect to
 * render the current frame. The frame is drawn at the setOffset position plus that frame's own
 * offset from the sheet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Steps one animation of a SpriteSheet; frameDuration holds each frame's duration in ticks.
 */
public final class AnimationPlayer
{

	/**
	 * finished starts true, so advance does nothing until play is called, while draw still shows
	 * frame 0 of animation 0.
	 */
	public AnimationPlayer( SpriteSheet currentModule )
	{
		this.sprite = currentModule;
		this.animId = 0;
		this.nextAnim = -1;
		this.finished = true;
	}

	public final void setOffset( int i, int j )
	{
		this.offsetX = i;
		this.offsetY = j;
	}

	public final void play( int i, boolean flag )
	{
		this.start( i, -1 );
		// This must be set after start, because start clears looping.
		this.looping = flag;
	}

	private void start( int i, int j )
	{
		this.animId = i;
		this.nextAnim = j;
		this.frameIndex = 0;
		// Starting at -1 lets the first advance reach tick 0, so a frame of duration 3 stays for
		// three advances.
		this.frameTick = -1;
		this.finished = false;
		this.looping = false;
	}

	public final void advance()
	{
		if( this.finished )
			return;
		++this.frameTick;
		if( this.frameTick < this.sprite.frameDuration[ this.frameIndex + this.sprite.animStart[ this.animId ] ] )
			return;
		this.frameTick = 0;
		++this.frameIndex;
		if( this.frameIndex < this.sprite.animFrameCount[ this.animId ] )
			return;
		if( this.looping )
		{
			this.frameIndex = 0;
			return;
		}
		if( this.nextAnim >= 0 )
		{
			this.start( this.nextAnim, -1 );
			return;
		}
		// A non-looping animation holds on its last frame once finished.
		this.frameIndex = this.sprite.animFrameCount[ this.animId ] - 1;
		this.finished = true;
	}

	public final void draw( Graphics g )
	{
		int frame = this.sprite.animStart[ this.animId ] + this.frameIndex;
		this.sprite.drawFrame( g, this.animId, this.frameIndex, this.offsetX + this.sprite.frameOffsetX[ frame ], this.offsetY + this.sprite.frameOffsetY[ frame ], 0, 0, 0 );
	}

	public final int findLongFrame()
	{
		// Returns the index, within the animation, of the first frame lasting more than one tick,
		// or -1 if there is none.
		int i = this.sprite.animStart[ this.animId ];
		for( int j = 0; j < this.sprite.animFrameCount[ this.animId ]; j++ )
		{
			byte duration = this.sprite.frameDuration[ j + i ];
			if( duration > 1 )
				return j;
		}

		return -1;
	}

	public final void drawWithEffect( Graphics g, int i )
	{
		// Mode 2 draws with transform 4 and mode 3 with transform 3; other modes draw
		// untransformed, and exceptions from the GameCanvas calls are swallowed.
		int j = 0;
		switch( i )
		{
			case 2:
			{
				j = 4;
				break;
			}
			case 3:
			{
				j = 3;
				break;
			}
		}
		int frame = this.sprite.animStart[ this.animId ] + this.frameIndex;
		this.sprite.drawFrame( g, this.animId, this.frameIndex, this.offsetX + this.sprite.frameOffsetX[ frame ], this.offsetY + this.sprite.frameOffsetY[ frame ], j, 0, 0 );
		try
		{
			if( i == 2 )
			{
				GameCanvas.applyTint( g, 255 );
			}
			else
			{
				if( i == 1 )
				{
					GameCanvas.applyTint( g, 255 );
					GameCanvas.drawOverlay( g, i, 4 );
				}
			}
		}
		catch( Exception exception )
		{
			return;
		}
	}

	public SpriteSheet sprite;
	public int animId;
	private int nextAnim;
	public int frameIndex;
	public int frameTick;
	int offsetX;
	int offsetY;
	public boolean finished;
	private boolean looping;
}
