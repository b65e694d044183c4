/*
 * Callback a filter script implements to turn the indexed inputs into one output.
 */
package jeib.builtin.func;

public interface IFilter 
{
	public Object doFilter( int trigged, String[] inputNames, String[] inputValues );
}
