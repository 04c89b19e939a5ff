package ObnoRix.Example;

import java.nio.file.Files;
import java.nio.file.Paths;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.PDF.TElPDFDocument;

/**
 * Example: opens the PDF file named on the command line and prints its version, page count,
 * signatures and attachments. Without a licence key, open refuses, and the refusal is printed.
 */
public class DocumentInfo
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1)
		{
			System.err.println("usage: DocumentInfo <file.pdf>");
			System.exit(2);
		}
		byte[] data = Files.readAllBytes(Paths.get(args[0]));
		TElMemoryStream stream = new TElMemoryStream();
		stream.write(data, 0, data.length);
		stream.setPosition(0);
		TElPDFDocument doc = new TElPDFDocument();
		try
		{
			doc.open(stream);
		}
		catch (EElLicenseError e)
		{
			System.out.println("The library refused to open the document: " + e.getMessage());
			return;
		}
		try
		{
			int version = doc.getDocumentVersion();
			System.out.println("PDF version: " + version / 100 + "." + version / 10 % 10);
			System.out.println("Pages: " + doc.getPageInfoCount());
			System.out.println("Encrypted: " + doc.getEncrypted());
			System.out.println("Signatures: " + doc.getSignatureCount());
			for (int i = 0; i < doc.getSignatureCount(); i++)
				System.out.println("  " + doc.getSignatureEntry(i).getSignatureName());
			System.out.println("Attachments: " + doc.getAttachedFileCount());
			for (int i = 0; i < doc.getAttachedFileCount(); i++)
				System.out.println("  " + doc.getAttachedFile(i).getFilename());
		}
		finally
		{
			doc.close(false);
		}
	}
}
