package kd.bos.service.metadata;

import java.util.List;
import java.util.Map;

/**
 * A form's functions: the items of its form toolbars and of its list toolbars.
 */
public class FormFunctionInfo {

	private String formId;
	private String formName;
	private String appName;
	private List<Params> functionForms;
	private List<Params> functionLists;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public List<Params> getFunctionForms() {
		return functionForms;
	}

	public void setFunctionForms(List<Params> functionForms) {
		this.functionForms = functionForms;
	}

	public List<Params> getFunctionLists() {
		return functionLists;
	}

	public void setFunctionLists(List<Params> functionLists) {
		this.functionLists = functionLists;
	}

	/**
	 * Walks a client meta (nodes with "id", "type", "name", "operationKey" and their children in "items") and adds each item
	 * of a toolbar (type ToolbarAp).
	 */
	public void findFunctionLists(Map<String, Object> meta, List<Params> functions) {
		// Ends the walk at a node without an items list, and accepts a null meta.
		if (meta == null || !(meta.get("items") instanceof List)) {
			return;
		}
		for (Map<String, Object> item : (List<Map<String, Object>>) meta.get("items")) {
			// The parent's type is tested, so every child of a ToolbarAp node is taken, whatever
			// its own type.
			if ("ToolbarAp".equals(meta.get("type"))) {
				functions.add(new Params((String) item.get("id"), (String) item.get("name"), (String) item.get("operationKey")));
			}
			// Recurses into every item, toolbar items too, so nested toolbars are found. Each item
			// must be a map.
			findFunctionLists(item, functions);
		}
	}

	/**
	 * One function: the item key, its name and the operation it runs.
	 */
	public static class Params {

		private final String key;
		private final String name;
		private final String operationKey;

		public Params(String key, String name, String operationKey) {
			this.key = key;
			this.name = name;
			this.operationKey = operationKey;
		}

		public String getKey() {
			return key;
		}

		public String getName() {
			return name;
		}

		public String getOperationKey() {
			return operationKey;
		}
	}
}
