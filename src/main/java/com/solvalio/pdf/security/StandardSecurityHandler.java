/*
 * Acts as the encryption dictionary of the PDF Standard security filter and holds the file key
 * used to encrypt object data with RC4. When reading, the first constructor copies an existing
 * dictionary's entries into this one and, if a document ID is given, authenticates a password.
 * When writing, the second constructor fills in P, Filter, V, R and Length and derives the O and U
 * entries and the key from the owner and user passwords. Both paths leave the file key in `key`,
 * which encryptBytes and encryptChars need before they can derive per-object keys. Password checks
 * rebuild the key from O, P and the document ID and compare the result with U; the owner check
 * first recovers a user password from O.
 */
package com.solvalio.pdf.security;

import com.solvalio.pdf.IPasswordHandler;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.filters.DigestBuffer;
import com.solvalio.pdf.filters.RC4Cipher;
import com.solvalio.pdf.objects.Dictionary;
import com.solvalio.pdf.objects.NameObject;
import com.solvalio.pdf.objects.NumberObject;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.StringObject;
import com.solvalio.pdf.parser.PdfUtil2;
import com.solvalio.pdf.parser.PdfWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

/**
 * This is the security handler for the Standard PDF Security Filter.
 * It supports encryption and decryption of data and holds the Encryption
 * Dictionary object.
 */
public class StandardSecurityHandler extends Dictionary {

	/**
	 * Fed into every key derivation. When it is null in the reading constructor, authentication is
	 * skipped and key stays null.
	 */
	private char[] documentID;
	/**
	 * File encryption key. It is set by authenticate or computeEncryptionKeys and returned by
	 * getKey.
	 */
	private byte[] key;

	/**
	 * Filter entry.
	 * Should be set to "Standard" for Standard Security Filters
	 */
	private final static String FILTER = "Filter";
	private final static NameObject STANDARD_FILTER = new NameObject("Standard");

	/**
	 * Entry version
	 */
	private static final String VERSION_KEY = "V";
	private static final NumberObject VERSION_2 = new NumberObject(2);

	/**
	 * Entry revision
	 */
	private static final String REVISION_KEY = "R";
	private static final NumberObject REVISION_3 = new NumberObject(3);

	/**
	 * Entry EncryptMetadata
	 */
	private static final String ENCRYPT_METADATA_KEY = "EncryptMetadata";

	/**
	 * Entry owner
	 */
	private static final String OWNER_KEY = "O";

	/**
	 * Entry user
	 */
	private static final String USER_KEY = "U";

	/**
	 * Entry P
	 */
	private static final String PERMISSIONS_KEY = "P";

	/**
	 * Entry length
	 */
	private static final String LENGTH_KEY = "Length";
	private static final NumberObject LENGTH_128 = new NumberObject(128);
	
	/**
	 * Owner authorization
	 */
	private boolean ownerAuthorized;
	
	/**
	 * Constructor based on encryption dictionary
	 * @throws PDFException 
	 * @throws NullPointerException if encryptionDictionary is null
	 * 
	 */
	public StandardSecurityHandler(Dictionary encryptionDictionary, IPasswordHandler passwordHandler, char[] documentID) throws PDFException {
		// A Filter other than Standard is rejected before any entry is copied.
		PdfObject filter;
		//Validate the filter
		filter = encryptionDictionary.getIgnoreCase(FILTER);
		this.documentID = documentID;
		ownerAuthorized = false;
		
		if (filter.equalsName(STANDARD_FILTER.getValue())){
			// Every entry is copied into this dictionary, because all later lookups (O, U, P, R,
			// Length, EncryptMetadata) read from this object, not from the source dictionary.
			Enumeration<?> enums = encryptionDictionary.keys();
			String key;

			while (enums.hasMoreElements()){
				key = (String)enums.nextElement();
				put(key, encryptionDictionary.get(key));
			}

			// With no document ID, key stays null and ownerAuthorized stays false.
			if (this.documentID != null)
				authenticate(passwordHandler);
		}
		else{
			throw new PDFException("Unsupported encryption filter: " + filter.toString());
		}
	}

	/**
	 * This constructor generates a
	 * Standard Security handler with a specific owner and user password. This
	 * will be used to encrypt a document with a password.
	 *
	 * @param owner password for document
	 * @param user password for opening document
	 * @param permissions Permission flags
	 */
	public StandardSecurityHandler(String owner, String user, PDFPermissions permissions, char[] documentID){
		// The creator supplies the owner password, so owner authority is granted without a check.
		this.documentID = documentID;
		ownerAuthorized = true;
		
		if (permissions == null)
			permissions = new PDFPermissions();
		
		// The high bits are forced on and the low two bits are cleared. Example: a flag of 0x3C
		// keeps 0x3C after & ~3, and 0xfffff0c0 | 0x3C gives 0xfffff0fc.
		int perms = 0xfffff0c0;
		perms |= (permissions.getPermFlag() & ~3);
		
		//Set encryption values in encryption dictionary
		put(PERMISSIONS_KEY, new NumberObject(perms));
		// Length 128 is read back later as 128/8 = 16 key bytes by encryptBytes and the password
		// checks.
		put(FILTER,STANDARD_FILTER);
		put(VERSION_KEY,VERSION_2);
		put(REVISION_KEY,REVISION_3);
		put(LENGTH_KEY, LENGTH_128);

		//Compute encryption keys
		computeEncryptionKeys(owner, user, perms, documentID);
	}

	/** This function computes the O and U entries of the encryption dictionary
	 *  and the key to create the RC4 cipher
	 *
	 *@param owner is the owner password
	 *
	 *@param user is the user password
	 *
	 *@param p is the permissions flag
	 *
	 */
	private void computeEncryptionKeys(String owner, String user, int p, char[] documentID){
		// A null password becomes the padding table itself. A null owner password falls back to
		// the user password.
		byte[] O=paddingBytes;
		byte[] U=paddingBytes;

		if (owner!=null)
			//Resize to 32 bytes, truncate or pad if necessary
			O=padTo32(owner.getBytes(), paddingBytes);
		else if (user!=null)
			O=padTo32(user.getBytes(), paddingBytes);

		if (user!=null)
			U=padTo32(user.getBytes(), paddingBytes);

		//-----Owner entry-----//

		DigestBuffer rc4Key = new DigestBuffer();
		// The O entry is built in steps: the padded owner password is digested once, then hashed
		// 50 more times over 16 bytes, and the result keys one RC4 pass plus 19 XOR-keyed passes
		// over the padded user password.
		rc4Key.update(O);

		//50 Hash iterations. Because revision is 3
		byte[] rc4Hash=hashRounds(rc4Key.digest(),16,50);

		//Encrypt user password in 20 rounds
		byte[] ownerKey = new byte[32];

		RC4Cipher cipher=new RC4Cipher(rc4Hash,0,16);
		// Both U and ownerKey are 32 bytes, so the O entry is 32 bytes.
		cipher.process(U, ownerKey);

		//19 more rounds of RC4 with updated rc4Hash keys
		ownerKey=rc4Rounds(ownerKey,rc4Hash,16,19);

		// The encrypted bytes are stored as a literal string. recoverUserPasswordFromOwner reads
		// them back through getChars and toBytes.
		put(OWNER_KEY,new StringObject(PdfUtil2.toChars(ownerKey),StringObject.LITERAL));

		//-----Encryption key and user entry-----//
		DigestBuffer userKey = new DigestBuffer();

		//Four byte array from permission entry: stored little-endian, two's-complement
		int tmp= p & 0xff;
		byte p1l= (byte) tmp;

		tmp = (p >> 8) & 0xff;
		byte p2l= (byte) tmp;

		tmp = (p >> 16) & 0xff;
		byte p3l=(byte) tmp;

		tmp = (p >> 24) & 0xff;
		byte p4l=(byte) tmp;

		// This order (padded user password, O, P, document ID) matches the order checkUserKeyR3
		// digests, so reading the written dictionary yields the same key. No EncryptMetadata entry
		// is written, so the reader treats it as true.
		userKey.update(U);
		userKey.update(ownerKey);
		userKey.updateByte(p1l);
		userKey.updateByte(p2l);
		userKey.updateByte(p3l);
		userKey.updateByte(p4l);
		userKey.update(PdfUtil2.toBytes(documentID));

		//50 Hash iterations. Because revision is 3
		key=hashRounds(userKey.digest(),16,50);

		//Encrypt padded non user password in 20 rounds
		DigestBuffer digest = new DigestBuffer();
		// The U check value is the digest of the padding table plus the document ID, run through
		// 20 RC4 passes under the file key.
		digest.update(paddingBytes);
		digest.update(PdfUtil2.toBytes(documentID));

		byte[] usr = new byte[16];

		cipher = new RC4Cipher(key,0,16);
		cipher.process(digest.digest(),usr);

		//19 more rounds with updated keys
		usr=rc4Rounds(usr,key,16,19);

		//append 16 arbitrary bytes to U
		byte[] random=new byte[32];
		(new Random(System.currentTimeMillis())).nextBytes(random);

		// Only the first 16 bytes of U carry the check value; checkUserKeyR3 compares just those
		// 16. The remaining 16 bytes come from the Random fill.
		System.arraycopy(usr,0,random,0,16);

		put(USER_KEY,new StringObject(PdfUtil2.toChars(random),StringObject.LITERAL));
	}

	/**
	 * Resize to 32 bytes, truncate or pad if necessary
	 * @param pass
	 * @param pad
	 * @return
	 */
	private byte[] padTo32(byte[] pass, byte[] pad) {
		// Passwords longer than 32 bytes are cut to 32. Shorter ones get the leading bytes of pad:
		// a 5-byte password is followed by pad[0..26]. pad must hold at least 32 - pass.length
		// bytes.
		byte[] padded = new byte[32];
		
		if (pass.length>=32) {
			System.arraycopy(pass,0,padded,0,32);
		} else {
			System.arraycopy(pass,0,padded,0,pass.length);
			System.arraycopy(pad,0,padded,pass.length,32-pass.length);
		}
		
		return padded;
	}

	/**
	 * Padding bytes for use in RC4 Cipher
	 */
	private final byte[] paddingBytes =	{(byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E,
								        (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
								        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56,
								        (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
								        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6,
								        (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
								        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE,
								        (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A};

	/**
	 * Encrypt bytes using RC4 cipher.
	 *
	 * @param reference used in encryption
	 * @param generation used in encryption key generation
	 * @param input is an array of bytes to encrypt
	 *
	 * @return Enrypted bytes
	 */
	public byte[] encryptBytes(int reference, int generation, byte[] input){
		//count in bytes
		int length=PdfUtil2.toInt(get(LENGTH_KEY))/8;
		// Length is in bits, so integer division gives bytes. Any value below 8, including 0,
		// falls back to 5 bytes.
		if (length==0)
			//5 bytes
			length=5;

		// For Length 128: length 16 gives min(16, 21) = 16. For the 5-byte fallback: min(16, 10) =
		// 10.
		int digestbytes=Math.min(16,length+5);

		DigestBuffer digest = new DigestBuffer();
		// Each object's key mixes the first length bytes of the file key with the reference and
		// generation, added with byte counts 3 and 2.
		digest.update(key,0,length);
		digest.updateInt(reference,3);
		digest.updateInt(generation,2);

		//Only the smaller of key length + 5 and 16 bytes of the digest are used.
		byte[] rc4key = digest.digest();

		RC4Cipher cipher = new RC4Cipher(rc4key,0,digestbytes);
		// The output goes into a new buffer the same length as the input.
		byte[] buff = new byte[input.length];

		cipher.process(input,buff);

		//return encrypted buffer
		return buff;
	}

	/**
	 * Encrypt characters using RC4 cipher, each character taken as one byte.
	 *
	 * @param reference used in encryption
	 * @param generation used in encryption key generation
	 * @param input is an array of characters to encrypt
	 *
	 * @return Enrypted bytes as characters.
	 */
	public char[] encryptChars(int reference, int generation, char[] input){
		// Each char is cast to a byte, so only its low 8 bits are encrypted. Each output char is
		// masked into 0..255.
		byte[] inBytes = new byte[input.length];

		for (int i=0; i< input.length; i++)
			inBytes[i] = (byte) input[i];

		byte[] buff = encryptBytes(reference, generation, inBytes);
		char[] out = new char[input.length];

		for (int i=0; i< input.length; i++)
			out[i] = (char) (buff[i] & 0xff);

		return out;
	}

	/**
	 * The padding table is the padded form of an empty password. A null result means the empty
	 * user password fails. The local key shadows the field, so the file key is not changed.
	 */
	public boolean requiresUserPassword(){
		byte[] key=checkUserPassword(paddingBytes);
		if (key==null)
			return true;
		return false;
	}

	/**
	 * This method determines if a passowrd is required to setthe permission
	 * for this PDF. PDFs that do not require a user password to open can still
	 * require a password to set permissions.
	 *
	 */
	public boolean requiresOwnerPassword() {
		// Tries an empty owner password. A non-null result means O decrypts to a valid user
		// password without any owner password.
		byte[] key=recoverUserPasswordFromOwner(paddingBytes);
		if (key==null)
			return true;
		return false;
	}

	/**
	 * This method returns the security restrictions that have been
	 * placed on this document. 
	 *  @return PDFPermissions object
	 */
	public PDFPermissions getPermissions(){
		PDFPermissions pdfPermissions = null;
		// Revisions 3 and up use PDFPermissions. Lower revisions use LegacyPermissions. Both
		// receive the raw P bits and the owner flag.
		if (getRevision() >= 3)
			pdfPermissions = new PDFPermissions(getPermissionBits(), ownerAuthorized);
		else
			pdfPermissions = new LegacyPermissions(getPermissionBits(), ownerAuthorized);
		return pdfPermissions;
	}

	/**
	 * This method returns the permission flags
	 * read in from the encryption dictionary
	 *
	 * @return permission flags
	 */
	public int getPermissionBits(){
		return PdfUtil2.toInt(getIgnoreCase(PERMISSIONS_KEY));
	}

	/**
	 * Return the revision number found in the encryption dictionary
	 *
	 * @return Revision number for encryption handler
	 */
	public int getRevision(){
		return PdfUtil2.toInt(getIgnoreCase(REVISION_KEY));
	}

	/**
	 * Verifies the document can be opened, asking the password handler
	 * for a password when the empty user password does not work.
	 * @param passwordHandler 
	 *
	 */
	private void authenticate(IPasswordHandler passwordHandler) throws PDFException{
		// An empty user password is tried first, so documents that open without a password never
		// reach the handler.
		key = checkUserPassword(paddingBytes);

		if (key==null){
			//Get Password Handler
			if(passwordHandler == null)
				throw new PDFException("Document is protected.");

				//Get user entry password
			byte[] pass = passwordHandler.getPassword();
			// A null or empty password from the handler is refused without any check.
			if (pass == null || pass.length == 0){
					throw new PDFException("Document is protected.");
			}

			//Check if owner password was given
			key=recoverUserPasswordFromOwner(pass);
			// The supplied password is tried as an owner password first. Only success here sets
			// ownerAuthorized.
			if (key!=null)
				ownerAuthorized = true;

			// The same bytes are then tried as a user password. If both checks fail, the exception
			// is thrown and key stays null.
			if (key==null){
				//Verify password second time
				key=checkUserPassword(pass);

				if (key==null)
					throw new PDFException("Invalid password.");
			}
		}
	}
	
	public final boolean isOwnerAuthorized(){
		return ownerAuthorized;
	}
	
	/**
	 * Checks the permissions password when the document requires one
	 * to change its permissions.
	 * @param permissionsPassword
	 * @throws PDFException 
	 */
	public void verifyPermissionsPassword (String permissionsPassword) throws PDFException{
		// No check is made when an empty owner password already works. The password's bytes come
		// from getBytes with the platform default charset.
		if (requiresOwnerPassword()){
			if (permissionsPassword == null)
				throw new PDFException("Invalid permissions password.");

			//Check if password is valid
			if (recoverUserPasswordFromOwner(permissionsPassword.getBytes())==null)
				throw new PDFException("Invalid permissions password.");
		}
	}

	/**
	 *Function to generate the encryption key from the owner password
	 *
	 *@param owner is the owner password
	 */
	private byte[] recoverUserPasswordFromOwner(byte[] owner){
		//count in bytes
		int length=PdfUtil2.toInt(get(LENGTH_KEY))/8;
		// Same bits-to-bytes rule as encryptBytes, with a fallback of 5 bytes.
		if (length==0)
			//5 bytes
			length=5;

		//32 or more bytes
		owner=padTo32(owner, paddingBytes);
		byte[] rc4Key;

		//Find encryption RC4 key
		DigestBuffer digest = new DigestBuffer();
		digest.update(owner,0,32);
		rc4Key=digest.digest();

		// Revision 3 and above add 50 hashes of 16 bytes, mirroring how computeEncryptionKeys
		// built the O key.
		if (PdfUtil2.toInt(getIgnoreCase(REVISION_KEY))>=3)
			rc4Key=hashRounds(rc4Key,16,50);
		
		char[] encoded = ((StringObject)getIgnoreCase(OWNER_KEY)).getChars();

		byte[] rc4EncodedBytes = PdfUtil2.toBytes(encoded);
		byte[] rc4DecodedBytes = new byte[encoded.length];
		RC4Cipher cipher;

		// Revision 2 uses a single RC4 pass with length key bytes, then tests the result as a user
		// password.
		if (PdfUtil2.toInt(getIgnoreCase(REVISION_KEY))==2){
			cipher=new RC4Cipher(rc4Key,0,length);
			cipher.process(rc4EncodedBytes,rc4DecodedBytes);

			return checkUserKeyR2(rc4DecodedBytes);
		}

		byte[] rc4DecodedBytesx = rc4EncodedBytes;

		// Revision 3 and above undo the 20 passes in reverse order: XOR values 19 down to 0. The
		// last pass, XOR 0, leaves the key as is, matching the first pass in
		// computeEncryptionKeys. Decryption works in place on the array from toBytes.
		for (int l=19; l>=0; l--) {
			byte[] rc4KeyXOR = new byte[rc4Key.length];

			for (int b=0; b<rc4Key.length; b++)
				rc4KeyXOR[b] = (byte) ((rc4Key[b] & 0xFF) ^ l);

			cipher = new RC4Cipher(rc4KeyXOR,0,length);
			cipher.process(rc4DecodedBytesx,rc4DecodedBytesx);
		}
		// The decrypted O bytes are treated as the user password, and a matching user key is
		// returned.
		return checkUserKeyR3(rc4DecodedBytesx);
	}

	/**
	 * Returns encrypted data key
	 */
	public byte[] getKey(){
		return key;
	}

	/**
	 * Returns the Length entry in bits, not bytes.
	 */
	public int getKeyLength(){
		return PdfUtil2.toInt(get(LENGTH_KEY));
	}

	public void encrypt(StandardSecurityHandler pkiHandler, int objectNum, int genNum){
		//Do nothing
	}

	@Override
	public void writeTo(final PdfWriter output, int objNumber, int genNumber) throws IOException, PDFException {
		// Writes the dictionary with -1 for both numbers, ignoring the object and generation
		// numbers passed in.
		super.writeTo(output, -1, -1);
	}

	/**
	 * Repeatedly hash a byte array
	 * for an arbitrary number of rounds
	 *
	 * @param input byte array for hash
	 * @param sig number of significant bytes
	 * @param rounds number of hash iterations
	 * @return the last digest
	 */
	private byte[] hashRounds(byte[] input, int sig, int rounds){
		// Each round digests only the first sig bytes of the previous output, so the input and
		// every digest must hold at least sig bytes. Zero rounds returns the input array itself.
		byte[] out=input;

		for (int l=0; l< rounds; l++){
			DigestBuffer digest = new DigestBuffer();
			digest.update(out,0,sig);
			out=digest.digest();
		}
		return out;
	}

	/**
	 * Rounds of RC4 with keys made by xoring
	 * the key with the round number
	 *
	 * @param input byte array for cipher
	 * @param key string of bytes to use
	 * @param sig number of significant bytes
	 * @param rounds number of RC4 rounds
	 * @return byte array of the input's length
	 */
	private byte[] rc4Rounds(byte[] input, byte[] key, int sig, int rounds){
		// Works on a copy so the caller's input is left unchanged. Round l (1..rounds) uses the
		// key XORed byte by byte with l, limited to sig bytes.
		byte[] out = new byte[input.length];

		System.arraycopy(input,0,out,0,input.length);

		RC4Cipher cipher;
		for (int l=1; l<=rounds; l++) {
			byte[] tempKey = new byte[key.length];

			for (int b=0; b<key.length; b++)
				tempKey[b] = (byte) ((key[b] & 0xFF) ^ l);

			cipher = new RC4Cipher(tempKey,0,sig);
			cipher.process(out,out);
		}
		return out;
	}


	/**
	 * Tests input password against user access code stored in
	 * encryption dictionary.
	 *
	 * @param password to validate the access key to the document
	 * @return suitable code to generate decrypt the streams in the document
	 */
	private byte[] checkUserPassword(byte[] password){
		// Revision 3 and above use the R3 check. Everything else, including a missing or zero R,
		// goes to R2.
		if (PdfUtil2.toInt(getIgnoreCase(REVISION_KEY))>=3)
			return checkUserKeyR3(password);
		else
			return checkUserKeyR2(password);
	}

	/**
	 * For Revision 2 the key is the full first digest, but only 5 bytes of it key the RC4 check.
	 */
	private byte[] checkUserKeyR2(byte[] password){
		int i;
		DigestBuffer digest = new DigestBuffer();
		//Prepare for create RC4 encryption key, select only first 32 bytes if string is too lang
		//Go format the password string first - Resize to 32 bytes, truncate or pad if necessary
		byte[] formattedPassword=padTo32(password, paddingBytes);

		//Prepare for create RC4 encryption key
		//Append user password to owner key entry
		digest.update(formattedPassword, 0, 32);
		// O is padded or cut to 32 bytes before it is digested.
		digest.update(padTo32(PdfUtil2.toBytes(((StringObject)getIgnoreCase(OWNER_KEY)).getChars()), paddingBytes));

		//Permission flags
		//Stored low byte first.
		int tempInt=PdfUtil2.toInt(getIgnoreCase(PERMISSIONS_KEY));
		// The unsigned shift feeds P low byte first, four bytes in all.
		for (i=0; i<4; i++){
			digest.updateByte((byte)tempInt);
			tempInt>>>=8;
		}
		//Revision is 2 so skip metadata values

		//Create encryption key using updated owner check and padding byte
		digest.update(PdfUtil2.toBytes(documentID));

		byte[] rc4Key = digest.digest();

		//user key check
		char[] usrBytes = ((StringObject)getIgnoreCase(USER_KEY)).getChars();
		byte[] rc4UsrCheck = PdfUtil2.toBytes(usrBytes);
		
		byte[] decryptedU = new byte[usrBytes.length];

		RC4Cipher cipher = new RC4Cipher(rc4Key,0,5);
		cipher.process(rc4UsrCheck, decryptedU);

		// Decrypted U must equal the whole 32-byte padding table, so a U of any other length never
		// matches.
		if (Arrays.equals(decryptedU, paddingBytes))
			//The key was matched
			return rc4Key;
		return null;
	}

	/**
	 * Prepare for create RC4 encryption key
	 * Append user password to owner key entry
	 * @param b
	 * @return
	 */
	private byte[] checkUserKeyR3(byte[] b){
		//May be best to just wrap the array here for speed. Remove autopad
		//since we're padding
		byte[] formattedPassword=padTo32(b, paddingBytes);

		int i;
		DigestBuffer digest = new DigestBuffer();
		//Prepare for create RC4 encryption key
		//Append user password to owner key entry
		digest.update(formattedPassword, 0, 32);
		digest.update(padTo32(PdfUtil2.toBytes(((StringObject)getIgnoreCase(OWNER_KEY)).getChars()), paddingBytes));

		//Permission flags
		//Stored low byte first.
		//?Not sure if permissions also has to be a two's complement here
		int p=PdfUtil2.toInt(getIgnoreCase(PERMISSIONS_KEY));
		i=p & 0xff;
		digest.updateByte((byte)i);
		i=(p>>8) & 0xff;
		digest.updateByte((byte)i);
		i=(p>>16) & 0xff;
		digest.updateByte((byte)i);
		i=(p>>24) & 0xff;
		digest.updateByte((byte)i);

		//Create encryption key using updated owner check and padding byte
		digest.update(PdfUtil2.toBytes(documentID));

		//If encryption metadata is false then append 0xffffffff
		boolean meta=true;
		// A missing EncryptMetadata counts as true. Only an explicit false adds four 0xFF bytes.
		PdfBoolean m = (PdfBoolean)getIgnoreCase(ENCRYPT_METADATA_KEY);
		if (m!=null)
			meta=m.getValue();
		if (!meta){
			digest.updateByte((byte)0xFF);
			digest.updateByte((byte)0xFF);
			digest.updateByte((byte)0xFF);
			digest.updateByte((byte)0xFF);
		}

		//Create first rc4 key
		//50 Hash iterations
		byte[] rc4Key=digest.digest();

		//count in bytes
		int length=PdfUtil2.toInt(get(LENGTH_KEY))/8;
		// Same bits-to-bytes rule as the other methods: 128 gives 16.
		if (length==0)
			//5 bytes
			length=5;

		// Here each of the 50 rounds digests only length bytes, and then the key is cut to length
		// bytes.
		rc4Key=hashRounds(rc4Key,length,50);

		//Use the first length bytes of rc4 key
		byte[] shortRC4Key=new byte[length];
		System.arraycopy(rc4Key,0,shortRC4Key,0,length);
		rc4Key=shortRC4Key;

		DigestBuffer digest2 = new DigestBuffer();
		//Prepare for create second RC4 encryption key
		digest2.update(paddingBytes);
		// The check value depends on the padding table and the document ID only, not on the
		// password.
		digest2.update(PdfUtil2.toBytes(documentID));

		byte[] rc4Usr = digest2.digest();

		//User key check
		byte[] tempUserKey=new byte[16];
		RC4Cipher cipher=new RC4Cipher(rc4Key,0,length);
		cipher.process(rc4Usr,tempUserKey);

		//Make 19 rounds of RC4 with rc4Key
		//and updated keys
		rc4Usr=rc4Rounds(tempUserKey,rc4Key,length,19);

		char[] usrBytes = ((StringObject)getIgnoreCase(USER_KEY)).getChars();
		byte[] rc4Usr2 = new byte[16];
		// Only the first 16 bytes of U are compared, so U must have at least 16 bytes.
		System.arraycopy( PdfUtil2.toBytes(usrBytes), 0, rc4Usr2, 0, 16);
		
		// On a match, the length-byte key is returned, and authenticate stores it as the file key.
		if (Arrays.equals(rc4Usr,rc4Usr2))
			return rc4Key;
		else
			return null;
	}

}
