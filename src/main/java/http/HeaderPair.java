package http;

/**
 * One HTTP header: its name and its value.
 */
public class HeaderPair
{
    private final String name;
    private final String value;

    /**
     * Neither part is checked; both go unchanged to setRequestProperty.
     */
    public HeaderPair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
