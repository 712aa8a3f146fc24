/**
 * Keeps Cells in a doubly linked list through their prev and next links, where tail marks the most
 * recently added cell rather than the last node. Each cell's order records the size at the moment
 * it was added, and remove uses that number to find the previous addition when tail goes.
 */
public final class NodeList
{

	/**
	 * Type 2 cells for which GameCanvas.liesBeyond(tail, cell) holds go right after the last added
	 * cell; all others are pushed in front of head.
	 */
	public final void add( Cell cell, int type )
	{
		if( this.head == null )
		{
			this.head = cell;
			this.head.prev = null;
			cell.next = null;
		}
		else if( type == 2 && GameCanvas.liesBeyond( this.tail, cell ) )
		{
			// Insert right after the most recently added cell
			cell.next = this.tail.next;
			cell.prev = this.tail;
			if( this.tail.next != null )
				this.tail.next.prev = cell;
			this.tail.next = cell;
		}
		else
		{
			this.head.prev = cell;
			cell.next = this.head;
			this.head = cell;
		}
		cell.order = ( byte )size;
		tail = cell;
		size++;
	}

	public final void remove( Cell cell )
	{
		if( cell == this.head )
		{
			this.head = cell.next;
			if( this.head != null )
				this.head.prev = null;
			if( cell == this.tail )
			{
				// With orders running 0 to size - 1, the cell with order size - 2 is the one added
				// just before the removed tail.
				this.tail = this.findById( this.size - 2 );
				if( this.tail == null )
					this.tail = this.head;
			}
		}
		else
		{
			if( cell.next != null )
			{
				cell.prev.next = cell.next;
				cell.next.prev = cell.prev;
			}
			else
			{
				cell.prev.next = null;
			}
			if( cell == this.tail )
			{
				this.tail = this.findById( this.size - 2 );
				if( this.tail == null )
					this.tail = cell.prev;
			}
		}
		cell.next = null;
		cell.prev = null;
		this.size--;
	}

	public final Cell getAt( int idx )
	{
		Cell cell = this.head;
		// idx must be below size, since each step follows one next link from head.
		while( idx-- > 0 )
			cell = cell.next;
		return cell;
	}

	public final int indexOf( Cell cell )
	{
		int result = 0;
		Cell cur = this.head;
		// head must be non-null, because the loop reads cur.next before it checks for the end.
		do
		{
			if( cur == cell )
				return result;
			result++;
		}
		while( ( cur = cur.next ) != null );
		return -1;
	}

    public final Cell findById(int id)
    {
        Cell cur = this.head;
        Cell result = null;
        while(cur != null)
            if(cur.order == id)
            {
                result = cur;
                break;
            } else
            {
                cur = cur.next;
            }
        return result;
    }

	public Cell head;
	public Cell tail;
	public int size;

}
