package utils.strings;

public class StringToolsImageDV
{

    /**
     * The text after the last '.', without the dot: "a.b.tif" gives "tif".
     */
    public static String FindExtension(String name)
    {
        // Without a dot, the whole name is returned: "README" gives "README".
        return name.substring(name.lastIndexOf('.') + 1);
    }

}
