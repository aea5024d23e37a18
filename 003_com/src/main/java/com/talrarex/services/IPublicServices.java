package com.talrarex.services;

/**
 * Each operation that takes a login and password has a WithDomain variant.
 * PublicRestrictionHandler reads the parameter positions and method names of these operations, so
 * changing either affects authentication.
 */
public interface IPublicServices {

	/**
	 * Method used to verify user authentication in Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @return true if user is Authenticated
	 */
	public boolean ValidateLogin(String sLogin, String sPass);
        
        /**
	 * Method used to verify user authentication in Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain user domain, eg. plusworkflow or an LDAP domain
	 * @return true if user is Authenticated
	 */
	public boolean ValidateLoginWithDomain(String sLogin, String sPass, String sDomain);

	/**
	 * Method used to entry index to archive
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sDocClass Index document class name
	 * @param sIndexName Index name
	 * @param aIndexValue Index value
	 * @return total number of documents with given parameters
	 */
	public int SaveIndeciesInArchive(String sLogin, String sPass, String sDocClass, String sIndexName, String[] aIndexValue);

        /**
	 * Method used to entry index to archive
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain user domain, eg. plusworkflow
	 * @param sDocClass Index document class name
	 * @param sIndexName Index name
	 * @param aIndexValue Index value
	 * @return total number of documents with given parameters
	 */
	public int SaveIndeciesInArchiveWithDomain(String sLogin, String sPass, String sDomain, String sDocClass, String sIndexName, String[] aIndexValue);
	
	/**
	 * Method used to entry file to archive with value for 3 indecies
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sDocClass Index document class name
	 * @param sIndex1Name Index name
	 * @param sIndex1Value Index value
	 * @param sIndex2Value Index value
	 * @param sIndex3Value Index value
	 * @param sFileName File name 
	 * @param bFile File to archive
	 * @return Id of the document or 0 if no document was saved.
	 */
	public int SaveDocumentInArchive(String sLogin, String sPass, String sDocClass, String sIndex1Name, String sIndex1Value,
			String sIndex2Value, String sIndex3Value, String sFileName, byte[] bFile);
	
        /**
	 * Method used to entry file to archive with value for 3 indecies
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sDomain user domain, eg. plusworkflow
	 * @param sDocClass Index document class name
	 * @param sIndex1Name Index name
	 * @param sIndex1Value Index value
	 * @param sIndex2Value Index value
	 * @param sIndex3Value Index value
	 * @param sFileName File name 
	 * @param bFile File to archive
	 * @return Id of the document or 0 if no document was saved.
	 */
	public int SaveDocumentInArchiveWithDomain(String sLogin, String sPass, String sDomain, String sDocClass, String sIndex1Name, String sIndex1Value,
			String sIndex2Value, String sIndex3Value, String sFileName, byte[] bFile);
        
	/**
	 * Method used to obtain Document Classes from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @return Array of Document Classes or null if empty
	 */
	public String[] GetArchiveDocClass(String sLogin, String sPass);
        
        /**
        * Method used to obtain Document Classes from Plus Workflow
        * @param sLogin User login
        * @param sPass User password
        * @param sDomain user domain, eg. plusworkflow
        * @return Array of Document Classes or null if empty
        */
	public String[] GetArchiveDocClassWithDomain(String sLogin, String sPass, String sDomain);
	
	/**
	 * Method used to obtain Document Class Indecies from  Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sDocClass Index document class name
	 * @return Array of Indecies or null if empty
	 */
	public String[] GetArchiveDocClassIndecies(String sLogin, String sPass, String sDocClass);
        
        /**
	 * Method used to obtain Document Class Indecies from  Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain user domain, eg. plusworkflow
	 * @param sDocClass Index document class name
	 * @return Array of Indecies or null if empty
	 */
	public String[] GetArchiveDocClassIndeciesWithDomain(String sLogin, String sPass, String sDomain, String sDocClass);
	
	/**
	 * Method used to obtain Document Class Index Type from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sIndexName Index name
	 * @return Whether the index is a combobox, text or date.
	 * @throws Exception
	 */
	public String GetArchiveDocClassIndexType(String sLogin, String sPass, String sIndexName) throws Exception;
        
        /**
	 * Method used to obtain Document Class Index Type from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain user domain, eg. plusworkflow
	 * @param sIndexName Index name
	 * @return Whether the index is a combobox, text or date.
	 * @throws Exception
	 */
	public String GetArchiveDocClassIndexTypeWithDomain(String sLogin, String sPass, String sDomain, String sIndexName) throws Exception;
	
	/**
	 * Method used to obtain Document Class Index Values from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sIndexName Index name
	 * @return whether the index is combobox- an array is given of possible values
	 * @throws Exception
	 */
	public String[] GetArchiveDocClassIndexValues(String sLogin, String sPass, String sIndexName) throws Exception;
        
         /**
	 * Method used to obtain Document Class Index Values from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain user domain, eg. plusworkflow
	 * @param sIndexName Index name
	 * @return whether the index is combobox- an array is given of possible values
	 * @throws Exception
	 */
        public String[] GetArchiveDocClassIndexValuesWithDomain(String sLogin, String sPass, String sDomain, String sIndexName) throws Exception;
	
	/**
	 * Method used to obtain file from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sId File ID
	 * @return Saved file
	 */
	public byte[] GetFileStream(String sLogin, String sPass, String sId);
        
        /**
	 * Method used to obtain file from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sDomain User domain, eg. plusworkflow
	 * @param sId File ID
	 * @return Saved file
	 */
	public byte[] GetFileStreamWithDomain(String sLogin, String sPass, String sDomain, String sId);
	
	/**
	 * Method used to delete file from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain User domain, eg. plusworkflow
	 * @param sId File ID
	 * @return number of deleted rows
	 */
        public int DeleteFileWithDomain(String sLogin, String sPass, String sDomain, String sId);
	
        /**
	 * Method used to delete file from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sId File ID
	 * @return number of deleted rows
	 */
	public int DeleteFile(String sLogin, String sPass, String sId);
	
        /**
	 * Method used to obtain file information from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sId File ID
	 */
	public String[] GetFileInfo(String sLogin, String sPass, String sId);
	
        /**
	 * Method used to obtain file information from Plus Workflow
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain User domain, eg. plusworkflow
         * @param sId File ID
	 */
	public String[] GetFileInfoWithDomain(String sLogin, String sPass, String sDomain, String sId);
        
	/**
	 * Method used to update indecies in archive
	 * @param sLogin User login
	 * @param sPass User password
	 * @param sId File ID
	 * @param sDocClassName Document Class name
	 * @param aIndexValues Index value
	 * @return Number of updated indexes
	 */
	public int UpdateIndeciesInArchive(String sLogin, String sPass, String sId, String sDocClassName, String[] aIndexValues);
        
        /**
	 * Method used to update indecies in archive
	 * @param sLogin User login
	 * @param sPass User password
         * @param sDomain User domain, eg. plusworkflow
	 * @param sId File ID
	 * @param sDocClassName Document Class name
	 * @param aIndexValues Index value
	 * @return Number of updated indexes
	 */
	public int UpdateIndeciesInArchiveWithDomain(String sLogin, String sPass, String sDomain, String sId, String sDocClassName, String[] aIndexValues);
}
