package com.pelviza.workbench.ui.internal.flasher;

import com.pelviza.workbench.core.Hexadecimal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * The address and size calculations walk the sectors in ascending id order through a TreeSet,
 * because HashMap order is unspecified. They add up sizes and never read offsets.
 */
public class FlashLayout {
	private int imageStartingaddress = 0;
	
	private HashMap<Integer,FlashSector> flashMap = new HashMap<Integer,FlashSector>();
	

	/**
	 * returns whether the flash map has sectors added or not
	 * 
	 * @return Whether the flash map has sectors or not
	 */
	public boolean hasSectors(){
		if (flashMap.isEmpty())
			return false;
		else
			return true;
	}
	
	/**
	 * adds a flash sector to the flash map
	 * 
	 * @param sector The flash sector to add
	 */
	public void addSector(FlashSector sector){
		// a sector with the same id is replaced
		if (flashMap.containsKey(sector.getId() ))
			flashMap.remove(sector.getId());
		
		flashMap.put(sector.getId(),sector);
	}
	
	/**
	 * retrieves a flash sector
	 * 
	 * @param sectorId The sector id
	 * @return The flash sector, null if it does not exist
	 */
	public FlashSector getSector(int sectorId){
		if (!flashMap.containsKey(sectorId)){
			return null;
		}
		return flashMap.get(sectorId);
	}
	
	/**
	 * returns flash map
	 * 
	 * @return The flash map
	 */
	public HashMap<Integer,FlashSector> getSectors(){
		// Returns the live map, not a copy, so changes made through it change this layout.
		return this.flashMap;
	}
	
	/**
	 * returns flash map max sector size
	 * 
	 * @return The flash map max sector size
	 */
	public int getMaxSectorSize(){
		// Gives 0 for an empty map.
		Set<Integer> keys = flashMap.keySet();
		Iterator<Integer> it = keys.iterator();
		int size;
		int maxium = 0;
		while (it.hasNext()){	
			size = flashMap.get(it.next()).getsize();
			if (size > maxium)
				maxium = size;
		}
		return maxium;
	}
	
	/**
	 * returns flash map min sector size
	 * 
	 * @return The flash map min sector size
	 */
	public int getMinSectorSize(){
		if (flashMap.isEmpty())
			return 0;
		Set<Integer> keys = flashMap.keySet();
		Iterator<Integer> it = keys.iterator();
		int size;
		int minium = 999999999;
		while (it.hasNext()){	
			size = flashMap.get(it.next()).getsize();
			if (size < minium)
				minium = size;
		}
		return minium;
	}
	
	/**
	 * sets the image starting address from a hexadecimal string
	 * 
	 * @param address The image starting address 
	 */
	public void setImageStartingAddress(String address){
		this.imageStartingaddress = Hexadecimal.parseInt(address);

	}
	
	/**
	 * returns the start sector number of the image 
	 * 
	 * @return The start sector number of the image
	 */
	public int getImageStartingSector(){
		// Sizes add up in id order until the running total reaches the image address; the next id
		// is returned. Example: ids 0, 1, 2 with sizes 0x4000, 0x4000, 0x10000 and address 0x8000.
		// The total reaches 0x8000 at id 1, so the result is 2. Address 0 always gives the first
		// id + 1.
		int sizeAcum = 0;
		int sectorId;
		FlashSector sector;
		TreeSet<Integer> set = new TreeSet<Integer>(this.flashMap.keySet());
		Iterator<Integer> it = set.iterator();

		while (it.hasNext()){	
			sector = this.flashMap.get(it.next());
			sizeAcum = sizeAcum + sector.getsize();
			if (sizeAcum >= this.imageStartingaddress ){
				sectorId = sector.getId();
				return sectorId+1; 
			}
		}
		// Reached when the map is empty or the address lies past the sum of all sizes.
		return -1; // sector not found
	}
	
	/**
	 * returns the number of sectors available in the flash
	 * 
	 * @return The number of sectors available
	 */
	public int getNumberOfSectors(){
		return this.flashMap.size();
	}
	
	/**
	 * returns the image maximum size calculated from the image starting sector
	 * to the last sector of the flash
	 * 
	 * @return The image max size
	 */
	public int getImageMaxSize(){
		// Sums the sectors from the starting sector on. In the example above that is id 2, so
		// 0x10000.
		int imageSize = 0;
		int sectorId;
		FlashSector sector;
		
		if (getImageStartingSector() == -1)
			return -1;
		
		TreeSet<Integer> set = new TreeSet<Integer>(this.flashMap.keySet());
		Iterator<Integer> it = set.iterator();

		while (it.hasNext()){	
			sector = this.flashMap.get(it.next());
			sectorId = sector.getId();
			if ( sectorId >= getImageStartingSector() ){
				imageSize = imageSize+sector.getsize();
			}
		}
		return imageSize;
	}
	
	/**
	 * returns the boot loader size
	 * 
	 * @return The boot loader max size
	 */
	public int getBootLoaderMaxSize(){
		// Sums the sectors below the starting sector; in the example, 0x8000. Together with
		// getImageMaxSize this covers the whole flash.
		int imageSize = 0;
		int sectorId;
		FlashSector sector;
		
		if (getImageStartingSector() == -1)
			return -1;
		
		TreeSet<Integer> set = new TreeSet<Integer>(this.flashMap.keySet());
		Iterator<Integer> it = set.iterator();

		while (it.hasNext()){	
			sector = this.flashMap.get(it.next());
			sectorId = sector.getId();
			if ( sectorId < getImageStartingSector() ){
				imageSize = imageSize+sector.getsize();
			}
		}
		return imageSize;
	}
	
	/**
	 * returns a string representation of the flash layout
	 * 
	 * @return The Flash Layout
	 */
	@Override
	public String toString(){
		String flashToString = "";
		FlashSector sector; 
		Iterator<Integer> it = new TreeSet<Integer>(flashMap.keySet()).iterator();
		
		while (it.hasNext()){	
			sector = flashMap.get(it.next());
			flashToString = flashToString + "Sector n\ufffd "+ 
			sector.getId()+":\n"+
			"--------------------\n"+
			"- Size: "+sector.getsize()+"\n"+ 
			"- Offset: "+sector.getOffset()+"\n"+
			"- Is erased: "+sector.isErased()+"\n"+
			"- Is locked: "+sector.isLocked()+"\n"+
			"\n";
		}
		return flashToString;
	}
	
	/**
	 * returns the size of the total available flash (not locked)
	 * 
	 * @return The size of the total available flash 
	 */
	public int getTotalAvailableFlashSize(){
		int totalAvailableSize = 0;
		FlashSector sector;
		Iterator<Integer> it = new TreeSet<Integer>(flashMap.keySet()).iterator();
		
		while (it.hasNext()){	
			sector = flashMap.get(it.next());
			// Locked sectors do not count toward the available size.
			if (!sector.isLocked())
				totalAvailableSize = totalAvailableSize + sector.getsize();
		}
		return totalAvailableSize;
	}
	
	/**
	 * returns total flash size
	 * 
	 * @return The total flash size
	 */
	public int getTotalFlashSize(){
		int totalSize = 0;
		FlashSector sector;
		Iterator<Integer> it = new TreeSet<Integer>(flashMap.keySet()).iterator();
		
		while (it.hasNext()){	
			sector = flashMap.get(it.next());
			totalSize = totalSize + sector.getsize();
		}
		return totalSize;
	}
	
	
}
