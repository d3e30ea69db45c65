/*
 * Supplies map BinResources through create, loading the map data and attribute resources lazily
 * into static fields that every instance shares, and answers collision queries from the inherited
 * attributes grid.
 */
package unnamed;

public final class MapLoader extends AttributeLoader
{
    private static BinResource mapImages[] = new BinResource[8];
    private static BinResource mapData;
    private static BinResource mapAttrImage;
    public MapLoader(GameCanvas gamecanvas)
    {
        int ai[] = {
            65, 29, 29, 29, 33, 41, 32, 30, 26, 33, 
            34, 34
        };
        int ai1[] = {
            291, 335
        };
        int ai2[] = {
            153, 384
        };
    }

    public final BinResource create(int type, int index)
    {
        switch(type)
        {
        case 0:
            // Loaded once; a failed load is only printed, so null is returned and the load is
            // tried again on the next request.
            if(mapData == null)
            {
                try
                {
                    mapData = new BinResource("mapdata", 0, 0);
                    mapData.closeStream();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            return mapData;

        case 2:
            // Returns whatever the slot holds; index must be 0 to 7.
            return mapImages[index];

        case 4:
            try
            {
                if(mapAttrImage == null)
                {
                    mapAttrImage = new BinResource("mapattr", 101, 101);
                    mapAttrImage.closeStream();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return mapAttrImage;

        case 5:
            return null;

        case 6:
            try
            {
                ((BinResource)null).closeStream();
            }
            catch(Exception e)
            {
                System.out.println((new StringBuffer()).append("create bin map pic : ").append(index).toString());
                e.printStackTrace();
            }
            break;

        case 1:
        case 3:
        default:
            break;
        }
        return null;
    }

    public final int getCollision(int col, int row)
    {
        // Integer division truncates toward zero, so only col and row from -23 to 23 give k and l
        // of 0 and reach the lookup; any other cell returns 1.
        int k = col / 24;
        int l = row / 24;
        if(k < 0 || 
           l < 0 || 
           k > 0 || 
           l > 0)
            return 1;
        // Example with width 24: col 5, row 2 reads index 53 mod size. A value of 1 returns 1 and
        // any other value returns 0.
        switch(attributes.data[(row * attributes.width + col) % attributes.size])
        {
        case 1:
            return 1;
        }
        return 0;
    }
}
