// One name/value pair of a request.
public class Parameter {

	String name, value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

}
