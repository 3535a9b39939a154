/*
 * Runs A* pathfinding over a grid of nodes, each covering a 3x3 block of tiles. findPath keeps the
 * open (2) and closed (1) states on the nodes themselves and expands the current best node's
 * neighbours. It picks the next node by scanning the bounding box of opened cells for the lowest
 * cost plus estimate, then rebuilds the path through parent links. Blocking combines a
 * near-obstacle flag set by checkNearby with disabled and occupied flags toggled from outside.
 */
import java.util.Vector;

public final class PathNode
{
  public int row, col;
  private int searchState;
  private int pathCost;
  private boolean disabled;
  private int estimate;
  private PathNode parent;
  private boolean nearObstacle;
  private boolean occupied;
  
  /**
   * Diagonal steps cost 14 against 10 for straight ones, roughly ten times the square root of two.
   */
  private static final int SQRT2_COST = 14;
  private static final int CARDINAL_COST = 10;
  
  public PathNode(int col, int row)
  {
    this.col = col;
    this.row = row;
    this.disabled = false;
  }
  
  public static final Vector findPath(int startCol, int startRow, int endCol, int endRow, PathNode[][] nodes)
  {
    int found;
    int costEstimate;
    Vector neighbors;
    
    // Must run first: search state lives in the shared nodes, and parents or states left from an
    // earlier search would corrupt this one.
    resetSearch(nodes);
    
    PathNode startNode = nodeAt(startCol, startRow, nodes);
    PathNode endNode = nodeAt(endCol, endRow, nodes);
    
    // Only disabled is tested here; a goal blocked in another way is never opened, so the search
    // returns null once the open cells run out.
    if (endNode.disabled) return null; // goal is unreachable
    
    if (startNode == endNode)
    {
      neighbors = new Vector();
      neighbors.addElement(endNode);
      return neighbors; // arrived at destination
    }
    
    // The box starts inverted (left and top past the grid, right and bottom at -1), so the first
    // opened neighbour sets it.
    int boundsLeft = nodes.length;
    int boundsTop = nodes[0].length;
    int boundsRight = -1;
    int boundsBottom = -1;
    int bestScore = 0;
    int initialHeuristic = (Math.abs(endNode.col - startNode.col) + Math.abs(endNode.row - startNode.row)) * PathNode.CARDINAL_COST;
    
    startNode.searchState = 1;
    startNode.pathCost = 0;
    startNode.estimate = initialHeuristic;
    startNode.parent = null;
    
    PathNode bestNode = startNode;
    
    for (found = 0; found == 0;)
    {
      neighbors = neighbors(bestNode, nodes);
      for (int i = 0; i < neighbors.size(); i++)
      {
        PathNode neighborNode;
        // Blocked and closed neighbours are skipped; an open neighbour is updated only when
        // reaching it through bestNode is cheaper.
        if (!(neighborNode = ((PathNode) neighbors.elementAt(i))).isBlocked() && neighborNode.searchState != 1)
        {
          int moveCost = bestNode.pathCost + movementCost(bestNode, neighborNode);
          if (neighborNode.searchState != 2 || moveCost < neighborNode.pathCost)
          {
            costEstimate = heuristic(neighborNode, endNode);
            neighborNode.searchState = 2;
            neighborNode.pathCost = moveCost;
            neighborNode.estimate = costEstimate;
            neighborNode.parent = bestNode;
            
            if (neighborNode.col < boundsLeft) boundsLeft = neighborNode.col;
            if (neighborNode.col > boundsRight) boundsRight = neighborNode.col;
            if (neighborNode.row < boundsTop) boundsTop = neighborNode.row;
            if (neighborNode.row > boundsBottom) boundsBottom = neighborNode.row;
          }
        }
      }
      
      // A value of -1 means no open cell was found; the strict comparison keeps the first of equal
      // scores in column-then-row order.
      bestScore = -1;
      for (int col = boundsLeft; col <= boundsRight; col++)
      {
        for (int row = boundsTop; row <= boundsBottom; row++)
        {
          if (nodes[col][row].searchState == 2)
          {
            int fScore = nodes[col][row].pathCost + nodes[col][row].estimate;
            if (bestScore > fScore || bestScore < 0)
            {
              bestScore = fScore;
              bestNode = nodes[col][row];
            }
          }
        }
      }
      
      if (bestScore == -1) return null;
      if (bestNode == endNode) found = 1;
      // Closing the chosen node, the goal included, stops it from being reopened.
      bestNode.searchState = 1;
    }
    
    if (found != 0)
    {
      Vector path = new Vector();
      PathNode currentNode = endNode;
      path.insertElementAt(currentNode, 0);
      // Walks parents back from the goal, inserting at the front, so the vector runs from start to
      // goal and holds both.
      while (true)
      {
        currentNode = currentNode.parent;
        path.insertElementAt(currentNode, 0);
        if (currentNode.parent == null) break;
      }
      return path;
    }
    return null;
  }
  
  public static final PathNode nodeAt(int tileX, int tileY, PathNode[][] nodes)
  { 
    // Takes tile coordinates: tile (7,4) falls in node column 2, row 1; tiles outside the grid
    // give null.
    int col = tileX / 3;
    int row = tileY / 3;
    
    if (col >= 0 && row >= 0 && col < nodes.length && row < nodes[col].length)
      return nodes[tileX / 3][tileY / 3];
    else
      return null;
  }
  
  public final void checkNearby(int[] pathData, int gridWidth, int gridHeight)
  {
    // Scans the 3x3 tiles around this node's middle tile; any pathData value of 1 sets
    // nearObstacle, which no method here clears.
    int startX = getTileX() - 1;
    int startY = getTileY() - 1;
    
    for (int x = startX; x < startX + 3; x++)
    {
      for (int y = startY; y < startY + 3; y++)
      {
        int index = x + y * gridWidth;
        if (index >= 0 && index < pathData.length)
        {
          if (pathData[index] == 1) // obstacle!
          {
            nearObstacle = true;
            return;
          }
        }
      }
    }
  }
  
  private static final int movementCost(PathNode from, PathNode to)
  {
    if (Math.abs(to.row - from.row) + Math.abs(to.col - from.col) == 2)
      return SQRT2_COST;
    else
      return CARDINAL_COST;
  }
  
  public static final Vector neighbors(PathNode node, PathNode[][] nodes)
  {
    Vector neighbors = new Vector(8);
    int col = node.col;
    int row = node.row;
    
    int colStart = Math.max(0, col - 1);
    int rowStart = Math.max(0, row - 1);
    int colEnd = Math.min(nodes.length - 1, col + 1);
    // The row limit comes from nodes[0], so the grid is treated as rectangular; clipping to it
    // leaves 3 neighbours at a corner and 8 inside.
    int rowEnd = Math.min(nodes[0].length - 1, row + 1);
    
    for (int i = colStart; i <= colEnd; i++)
    {
      for (int j = rowStart; j <= rowEnd; j++)
      {
        if (i != col || j != row) neighbors.addElement(nodes[i][j]);
      }
    }
    return neighbors;
  }
  
  public static final void resetSearch(PathNode[][] nodes)
  {
    for (int col = 0; col < nodes.length; col++)
    {
      for (int row = 0; row < nodes[col].length; row++)
      {
        nodes[col][row].searchState = 0;
        nodes[col][row].pathCost = 0;
        nodes[col][row].estimate = 0;
        nodes[col][row].parent = null;
      }
    }
  }
  
  public static final int heuristic(PathNode from, PathNode to)
  {
    // Manhattan distance times 10: from (2,3) to (5,7) gives 70.
    return (Math.abs(to.col - from.col) + Math.abs(to.row - from.row)) * CARDINAL_COST;
  }
  
  public final void occupy()
  {
    this.occupied = true;
  }
  
  public final void disable()
  {
    this.disabled = true;
  }
  
  public final void enable()
  {
    // Clears disabled and occupied but leaves nearObstacle set.
    this.disabled = this.occupied = false;
  }
  
  public final boolean isBlocked()
  {
    if (!this.nearObstacle && !this.disabled && !this.occupied) return false;
    return true;
  }
  
  public final int getTileX()
  {
    // Middle tile of the node's 3x3 block: column 2 gives tile 7.
    return this.col * 3 + 3 - 2;
  }
  
  public final int getTileY()
  {
    return this.row * 3 + 3 - 2;
    
  }
  
  public static final void clearOccupied(PathNode[][] nodes)
  {
    for (int col = 0; col < nodes.length; col++)
    {
      for (int row = 0; row < nodes[col].length; row++)
      {
        nodes[col][row].occupied = false;
      }
    }
  }
}
