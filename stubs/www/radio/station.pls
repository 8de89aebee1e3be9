[playlist]
NumberOfEntries=2
File1=http://localhost:8089/stream/live
Title1=Placeholder Radio
Length1=-1
File2=http://localhost:8089/stream/backup
Title2=Placeholder Radio (backup)
Length2=-1
Version=2
