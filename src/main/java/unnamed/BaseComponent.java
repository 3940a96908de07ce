package unnamed;

/**
 * Base component abstract class
 */
public abstract class BaseComponent extends AbstractBase
{

}
