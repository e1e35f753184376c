package meldatro.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Reads Intel Hex files: records 00 (data), 01 (end of file), 02 (extended segment address) and
 * 04 (extended linear address); other record types are skipped. Record addresses are byte
 * addresses; the target's 16-bit words are two data bytes each, high byte first.
 * <p>
 * A file that cannot be opened gives null. One malformed record makes the whole file invalid: an
 * empty lines map, or a null boot array.
 * </p>
 */
public class IntelHexReader
{
    /**
     * A block of target memory: its first word address and its 16-bit words.
     */
    public static class MemData
    {
        public long address;
        public int[] data;

        public MemData(long address, int[] data)
        {
            this.address = address;
            this.data = data;
        }
    }

    /**
     * One entry per data record: the key is the decimal word address, the value the record's words.
     */
    public Map getLinesMap(URL url)
    {
        // Null when the file cannot be opened.
        return linesMap(records(url));
    }

    public Map getLinesMap(String filename)
    {
        return linesMap(records(filename));
    }

    /**
     * The data bytes in file order, each 0..255.
     */
    public int[] getBoot280Array(URL url)
    {
        return bytes(records(url));
    }

    public int[] getBoot280Array(String filename)
    {
        return bytes(records(filename));
    }

    /**
     * The same data bytes as 16-bit words, first byte in the low half, so that splitting each word
     * low byte first (BootLoader240x) gives the file's byte stream again.
     */
    public int[] getBoot240Array(URL url)
    {
        return words(bytes(records(url)));
    }

    public int[] getBoot240Array(String filename)
    {
        return words(bytes(records(filename)));
    }

    /**
     * A CRC-32 over every word of the map in ascending address order, each fed high byte first,
     * leaving out the words from csmLow to csmHi. The result is two words, low word first, at the
     * word address right after the highest one in the map.
     */
    public MemData createCRC(Map rawMap, long csmLow, long csmHi)
    {
        Long[] addresses = new Long[rawMap.size()];
        int n = 0;
        // The keys are decimal strings. They are parsed and sorted as numbers, because string
        // order would put "10" before "9".
        for (Object key : rawMap.keySet())
            addresses[n++] = Long.valueOf((String) key);
        Arrays.sort(addresses);

        CRC32 crc = new CRC32();
        long next = 0;
        for (Long base : addresses)
        {
            int[] block = (int[]) rawMap.get(base.toString());
            for (int i = 0; i < block.length; i++)
            {
                long address = base + i;
                // Both csmLow and csmHi are inclusive, so the words at both ends are left out too.
                if (address < csmLow || address > csmHi)
                {
                    crc.update((block[i] >> 8) & 0xFF);
                    crc.update(block[i] & 0xFF);
                }
            }
            // The highest end over all blocks, so a block that ends beyond the last one still
            // counts.
            next = Math.max(next, base + block.length);
        }
        long value = crc.getValue();
        // Example: CRC 0x12345678 gives {0x5678, 0x1234}.
        return new MemData(next, new int[] {(int) (value & 0xFFFF), (int) (value >> 16)});
    }

    private List records(URL url)
    {
        try
        {
            // The stream is closed by records(InputStream).
            return records(url.openStream());
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private List records(String filename)
    {
        try
        {
            return records(new FileInputStream(filename));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * The data records as blocks of bytes at byte addresses; an empty list when a record is
     * malformed.
     */
    private List records(InputStream in) throws IOException
    {
        List blocks = new ArrayList();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
        try
        {
            long base = 0;
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Trimming also removes CR from CRLF files.
                line = line.trim();
                if (line.length() == 0)
                    continue;
                int[] record = parseRecord(line);
                if (record == null)
                    return new ArrayList();
                int count = record[0];
                // A record's 16-bit offset is added to the current base.
                long offset = (record[1] << 8) | record[2];
                int type = record[3];
                if (type == 0x00)
                    blocks.add(new MemData(base + offset, Arrays.copyOfRange(record, 4, 4 + count)));
                else if (type == 0x01)
                    break;
                else if (type == 0x02)
                    base = (long) ((record[4] << 8) | record[5]) << 4;
                else if (type == 0x04)
                    base = (long) ((record[4] << 8) | record[5]) << 16;
            }
        }
        finally
        {
            reader.close();
        }
        return blocks;
    }

    /**
     * The bytes of one record, or null when it has no ':', odd or bad hex, a wrong length or a
     * wrong checksum.
     */
    private int[] parseRecord(String line)
    {
        // At least ':' plus 5 bytes (count, two address bytes, type, checksum). The length is odd
        // because hex pairs follow the ':'.
        if (line.charAt(0) != ':' || line.length() % 2 != 1 || line.length() < 11)
            return null;
        int[] record = new int[(line.length() - 1) / 2];
        int sum = 0;
        try
        {
            for (int i = 0; i < record.length; i++)
            {
                record[i] = Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                // All bytes, the checksum included, must add up to 0 modulo 256.
                sum += record[i];
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // The count field must match the number of data bytes.
        if (record.length != record[0] + 5 || (sum & 0xFF) != 0)
            return null;
        // Address records must carry exactly 2 data bytes, which also makes record[4] and
        // record[5] exist.
        if ((record[3] == 0x02 || record[3] == 0x04) && record[0] != 2)
            return null;
        return record;
    }

    private Map linesMap(List blocks)
    {
        if (blocks == null)
            return null;
        Map map = new HashMap();
        for (Object o : blocks)
        {
            MemData block = (MemData) o;
            // For an odd byte count, the last word holds only a high byte; its low byte is 0.
            int[] words = new int[(block.data.length + 1) / 2];
            for (int i = 0; i < block.data.length; i++)
                words[i / 2] |= (i % 2 == 0) ? block.data[i] << 8 : block.data[i];
            // Byte address / 2 gives the word address; an odd byte address is rounded down.
            map.put(Long.toString(block.address / 2), words);
        }
        return map;
    }

    private int[] bytes(List blocks)
    {
        // A malformed file and a file without data both give null.
        if (blocks == null || blocks.isEmpty())
            return null;
        int n = 0;
        for (Object o : blocks)
            n += ((MemData) o).data.length;
        // Bytes are joined in file order; addresses are ignored and gaps are not filled.
        int[] bytes = new int[n];
        n = 0;
        for (Object o : blocks)
        {
            int[] data = ((MemData) o).data;
            System.arraycopy(data, 0, bytes, n, data.length);
            n += data.length;
        }
        return bytes;
    }

    private int[] words(int[] bytes)
    {
        if (bytes == null)
            return null;
        int[] words = new int[(bytes.length + 1) / 2];
        for (int i = 0; i < bytes.length; i++)
            words[i / 2] |= (i % 2 == 0) ? bytes[i] : bytes[i] << 8;
        return words;
    }
}
