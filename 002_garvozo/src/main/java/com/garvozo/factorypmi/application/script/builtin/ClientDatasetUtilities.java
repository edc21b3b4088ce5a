package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.io.IOException;
import java.io.Writer;

/**
 * Client-scoped system.dataset functions that write files through FPMIFileUtilities.saveToFile,
 * which is given the app, the file extension and a filter label.
 */
@PythonBuiltinLib(mountPath="system.dataset", scope="C")
public class ClientDatasetUtilities {

	/**
	 * Handed to every saveToFile call; it is set only by the constructor.
	 */
	FPMIApp app;
	
	static {
		// Registers this class's bundle at class load; the ScriptFunction entries here use the
		// DatasetUtilities prefix instead.
		BundleUtil.get().addBundle(ClientDatasetUtilities.class.getSimpleName(), 
				ClientDatasetUtilities.class.getClassLoader(), 
				ClientDatasetUtilities.class.getName().replace('.', '/'));
	}
	
	public ClientDatasetUtilities(FPMIApp app) {
		this.app = app;
	}
	
	/**
	 * Saves a dataset to an HTML file
	 * @param filename the name of the file to which the HTML
	 * output will be written
	 * @param showColumnNames indicates whether the user wants to include
	 * the column names of the Dataset in the HTML table
	 * @param pds the PyDataSet whose underlying Dataset will be saved
	 * @param title the title passed to the HTML output
	 * */
	@NoHint
	public String exportHTML(String filename, boolean showColumnNames, DatasetUtilities.PyDataSet pds, String title) {
		// Unwraps the Python dataset and uses the Dataset overload, so both produce the same
		// output.
		return exportHTML(filename,showColumnNames,pds.getUnderlyingDataset(), title);
	}
	
	
	/**
	 * Saves the provided dataset to an HTML file.
	 * @param filename the name of the file to which the HTML
	 * output will be written
	 * @param showColumnNames indicates whether the user wants to include
	 * the column names of the Dataset in the HTML table
	 * @param ds the Dataset to convert
	 * @param title the title passed to the HTML output
	 */
	@ScriptFunction(docBundlePrefix="DatasetUtilities")
	public String exportHTML(
			@ScriptArg("filename") String filename, 
			@ScriptArg("showHeaders") boolean showColumnNames, 
			@ScriptArg("dataset") Dataset ds, 
			@ScriptArg("title") String title) 
	{
		// These final copies let the anonymous writing task capture the arguments.
		final String theTitle = title;
		final boolean headerRow = showColumnNames;
        final Dataset flds = ds;
		// Returns whatever saveToFile returns; the HTML is streamed to the writer instead of being
		// built in memory first.
		return FPMIFileUtilities.saveToFile(app,filename,"html", "HTML Files",new ClientFileUtilities.CharFileWritingTask(){
				@Override
				public void writeToFile(Writer fw) throws IOException {
					DatasetUtilities.dataSetToHTMLStreaming(headerRow, flds, theTitle, fw);
				}
			});
	}
	
	/**
	 * Writes CSV data to a file named the filename.
	 * @param filename the name of the file to which the CSV data will be written
	 * @param showHeaders indicates whether the column names of the Dataset
	 * will be the first row in the output.
	 * @param ds the Dataset to convert.
	 */
	@ScriptFunction(docBundlePrefix="DatasetUtilities")
	public String exportCSV(
			@ScriptArg("filename") String filename, 
			@ScriptArg("showHeaders") boolean showHeaders, 
			@ScriptArg("dataset") Dataset ds) 
	{
		// The task only runs once saveToFile has a writer, so the arguments are captured as finals
		// here.
		final boolean headerRow = showHeaders;
        final Dataset data = ds;
		return FPMIFileUtilities.saveToFile(app,filename,"csv", "CSV Files",new ClientFileUtilities.CharFileWritingTask(){
				@Override
                public void writeToFile(Writer fw) throws IOException {
					// The two false flags are fixed, so script callers cannot change those CSV
					// options.
					DatasetUtilities.toCSVJavaStreaming(data, headerRow, false, fw, false);
				}
			});
	}
	
	@NoHint
	public String exportCSV(String filename, boolean showHeaders, DatasetUtilities.PyDataSet pds) {
		// Python datasets are unwrapped and use the same CSV path.
		return exportCSV(filename,showHeaders,pds.getUnderlyingDataset());
	}

	/**
	 * Exports the supplied datasets to an Excel file
	 * @param filename the name of the Excel file to which
	 * the datasets will be written
	 * @param showNames indicates whether the user wishes to include column
	 * headers (field names) for the columns in the Excel file
	 * @param ds the datasets to export
	 * @param nullsEmpty passed on to the Excel export for null values
	 */
	@ScriptFunction(docBundlePrefix="DatasetUtilities")
	public String exportExcel(
			@ScriptArg("filename") String filename, 
			@ScriptArg("showHeaders") boolean showNames, 
			@ScriptArg("dataset") Object[] ds, 
	   		@ScriptArg(value="nullsEmpty", optional=true)boolean nullsEmpty) 
	{
		// Copies the arguments to finals for the anonymous task; each element of the array becomes
		// one export entry.
		final boolean _showNames = showNames;
		final Object[] _datasets = ds;
		final boolean _nullsEmpty = nullsEmpty;
		// The file is written as character data through a Writer, and the extension is xls.
		return FPMIFileUtilities.saveToFile(app, filename, "xls", "Excel Files", new ClientFileUtilities.CharFileWritingTask() {
				@Override
				public void writeToFile(Writer out) throws IOException {
					DatasetUtilities.dataSetToExcelStreaming(_showNames, _datasets, out, _nullsEmpty);
				}
				
		}); 
	}
	
	@NoHint
	public String exportExcel(String filename, boolean showNames, Object ds) {
		// A single dataset with nullsEmpty defaulting to false; it is wrapped in an array through
		// the overload below.
		return exportExcel(filename, showNames, ds, false);
	}
	
	@NoHint
	public String exportExcel(String filename, boolean showNames, Object[] ds) {
		// Array form for callers that leave out nullsEmpty; it defaults to false.
		return exportExcel(filename, showNames, ds, false);
	}
	
	@NoHint
	public String exportExcel(String filename, boolean showNames, Object ds, boolean nullsEmpty) {
		// Wraps a single object in a one-element array, so one dataset is exported exactly like a
		// list of one.
		return exportExcel(filename, showNames, new Object[]{ds},nullsEmpty);
	}

}
